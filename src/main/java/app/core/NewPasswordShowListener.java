/*
 * Show listener that, when the dialog appears, calls a static MainActivity handler. It passes two
 * edit fields, an ActionDialog, the activity, a status view, a username-phone pair and the
 * shown DialogInterface.
 */
package app.core;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import id.alley.multimuse.MainActivity;

public final class NewPasswordShowListener implements DialogInterface.OnShowListener {
    public final EditText newField;
    public final ActionDialog dialog;
    public final EditText repeatField;
    public final MainActivity activity;
    public final TextView statusView;
    public final String username;
    public final String phone;

    public NewPasswordShowListener(EditText newField, EditText repeatField, TextView statusView,
                               MainActivity activity, ActionDialog dialog, String username, String phone) {
        this.newField = newField;
        this.dialog = dialog;
        this.repeatField = repeatField;
        this.activity = activity;
        this.statusView = statusView;
        this.username = username;
        this.phone = phone;
    }

    @Override
    public void onShow(DialogInterface dialog) {
        // The parameter named dialog shadows the field, so this.dialog is the stored ActionDialog
        // and the plain name is the DialogInterface from the callback; both are passed.
        MainActivity.onNewPasswordDialogShown(newField, this.dialog, repeatField, activity, statusView,
                username, phone, dialog);
    }

}
