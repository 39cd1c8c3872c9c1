/*
 * One-argument callback that unboxes its argument to int and returns the MainActivity profile
 * summary label for that number and the bound account state.
 */
package app.core;

import id.alley.multimuse.MainActivity;

import kotlin.jvm.functions.Function1;

public final class ProfileSummaryLabel implements Function1 {
    public final AccountState state;
    public final MainActivity activity;

    public ProfileSummaryLabel(MainActivity activity, AccountState state) {
        this.state = state;
        this.activity = activity;
    }

    @Override
    public Object invoke(Object value) {
        // Unboxing throws NullPointerException on null, and the cast throws ClassCastException on
        // a value that is not an Integer.
        int intValue = (Integer) value;
        return MainActivity.profileSummaryLabel(state, activity, intValue);
    }

}
