/*
 * Four-argument callback that binds a dialog, the activity, a key and a text view, and forwards
 * each call's two strings and two integers to a static MainActivity handler, returning its result.
 */
package app.core;

import android.widget.TextView;

import id.alley.multimuse.MainActivity;

import kotlin.jvm.functions.Function4;

public final class InputDialogHandler implements Function4 {
    public final ActionDialog dialog;
    public final MainActivity activity;
    public final String key;
    public final TextView field;

    public InputDialogHandler(ActionDialog dialog, MainActivity activity, String key, TextView field) {
        this.dialog = dialog;
        this.activity = activity;
        this.key = key;
        this.field = field;
    }

    @Override
    public Object invoke(Object text, Object errorLabel, Object btnRight, Object btnLeft) {
        // The casts throw ClassCastException when an argument has another type; a null argument
        // passes its cast unchanged.
        return MainActivity.onResetPasswordResult(dialog, activity, key, field,
                (String) text, (String) errorLabel, (Integer) btnRight, (Integer) btnLeft);
    }

}
