/*
 * Click listener that binds two edit fields, a status view, the activity, a dialog and a key-value
 * pair. On each click it passes them, with the clicked view, to a static MainActivity handler.
 */
package app.core;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import id.alley.multimuse.MainActivity;

public final class SaveClickListener implements View.OnClickListener {
    public final EditText nameField;
    public final EditText valueField;
    public final MainActivity activity;
    public final TextView statusView;
    public final String key;
    public final String value;
    public final ActionDialog dialog;

    /**
     * The status view comes third and the activity fourth, unlike the field order. Swapping the
     * two EditText arguments compiles silently, since both have the same type.
     */
    public SaveClickListener(EditText nameField, EditText valueField, TextView statusView,
                             MainActivity activity, ActionDialog dialog, String key, String value) {
        this.nameField = nameField;
        this.valueField = valueField;
        this.activity = activity;
        this.statusView = statusView;
        this.key = key;
        this.value = value;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // Only widget references are held, not their text, so the handler reads whatever the
        // fields contain at the moment of the click.
        MainActivity.onResetPasswordClick(nameField, valueField, activity, statusView,
                key, value, dialog, v);
    }
}
