/*
 * Show listener that, when the dialog appears, calls a static MainActivity handler. It passes two
 * edit fields, an ActionDialog, the activity, a status view, a key-value pair and the shown
 * DialogInterface.
 */
package app.core;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import id.alley.multimuse.MainActivity;

public final class DialogShowListener2 implements DialogInterface.OnShowListener {
    public final EditText nameField;
    public final ActionDialog dialog;
    public final EditText valueField;
    public final MainActivity activity;
    public final TextView statusView;
    public final String key;
    public final String value;

    public DialogShowListener2(EditText nameField, EditText valueField, TextView statusView,
                               MainActivity activity, ActionDialog dialog, String key, String value) {
        this.nameField = nameField;
        this.dialog = dialog;
        this.valueField = valueField;
        this.activity = activity;
        this.statusView = statusView;
        this.key = key;
        this.value = value;
    }

    @Override
    public void onShow(DialogInterface dialog) {
        // The parameter named dialog shadows the field, so this.dialog is the stored ActionDialog
        // and the plain name is the DialogInterface from the callback; both are passed.
        MainActivity.onResetPasswordStep(nameField, this.dialog, valueField, activity, statusView,
                key, value, dialog);
    }

}
