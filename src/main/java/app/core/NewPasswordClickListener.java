/*
 * Click listener that binds two edit fields, a status view, the activity, a dialog and a
 * username-phone pair. On each click it passes them, with the clicked view, to a static
 * MainActivity handler.
 */
package app.core;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import id.alley.multimuse.MainActivity;

public final class NewPasswordClickListener implements View.OnClickListener {
    public final EditText newField;
    public final EditText repeatField;
    public final MainActivity activity;
    public final TextView statusView;
    public final String username;
    public final String phone;
    public final ActionDialog dialog;

    /**
     * The status view comes third and the activity fourth, unlike the field order. Swapping the
     * two EditText arguments compiles silently, since both have the same type.
     */
    public NewPasswordClickListener(EditText newField, EditText repeatField, TextView statusView,
                             MainActivity activity, ActionDialog dialog, String username, String phone) {
        this.newField = newField;
        this.repeatField = repeatField;
        this.activity = activity;
        this.statusView = statusView;
        this.username = username;
        this.phone = phone;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // Only widget references are held, not their text, so the handler reads whatever the
        // fields contain at the moment of the click.
        MainActivity.onNewPasswordClick(newField, repeatField, activity, statusView,
                username, phone, dialog, v);
    }
}
