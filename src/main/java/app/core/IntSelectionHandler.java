/*
 * One-argument callback that unboxes its argument to int and returns the MainActivity profile
 * summary label for that number and the bound account state.
 */
package app.core;

import id.alley.multimuse.MainActivity;

import kotlin.jvm.functions.Function1;

public final class IntSelectionHandler implements Function1 {
    public final AccountState selection;
    public final MainActivity activity;

    public IntSelectionHandler(MainActivity activity, AccountState selection) {
        this.selection = selection;
        this.activity = activity;
    }

    @Override
    public Object invoke(Object value) {
        // Unboxing throws NullPointerException on null, and the cast throws ClassCastException on
        // a value that is not an Integer.
        int intValue = (Integer) value;
        return MainActivity.profileSummaryLabel(selection, activity, intValue);
    }

}
