/*
 * Four-argument callback that binds a dialog, the activity, a key and a text view, and forwards
 * each call's two strings and two integers to a static MainActivity handler, returning its result.
 */
package app.core;

import android.widget.TextView;

import id.alley.multimuse.MainActivity;

import kotlin.jvm.functions.Function4;

public final class ResetConfirmCallback implements Function4 {
    public final ActionDialog dialog;
    public final MainActivity activity;
    public final String key;
    public final TextView field;

    public ResetConfirmCallback(ActionDialog dialog, MainActivity activity, String key, TextView field) {
        this.dialog = dialog;
        this.activity = activity;
        this.key = key;
        this.field = field;
    }

    @Override
    public Object invoke(Object status, Object error, Object retryAfter, Object resendsLeft) {
        // The casts throw ClassCastException when an argument has another type; a null argument
        // passes its cast unchanged.
        return MainActivity.onResetConfirmResult(dialog, activity, key, field,
                (String) status, (String) error, (Integer) retryAfter, (Integer) resendsLeft);
    }

}
