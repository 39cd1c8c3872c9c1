/*
 * Dialog button callback that stores a plain Activity and casts it according to kind. It goes to
 * MainActivity for the logout confirm handler, or to ProfileActivity for the attachment chooser
 * cancel handler.
 */
package app.core;

import android.app.Activity;
import android.content.DialogInterface;

import id.alley.multimuse.MainActivity;
import id.alley.multimuse.ProfileActivity;

import kotlin.jvm.functions.Function2;

public final class ActivityDialogHandler implements Function2 {
    public final int kind;
    public final Activity activity;

    public ActivityDialogHandler(Activity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public Object invoke(Object dialog, Object which) {
        switch (kind) {
            case 0:
                return MainActivity.onConfirmLogout((MainActivity) activity,
                        (DialogInterface) dialog, (Integer) which);
            // Every kind other than 0 casts to ProfileActivity, so pairing a MainActivity with
            // such a kind throws ClassCastException.
            default:
                return ProfileActivity.onAttachmentChooserCancel((ProfileActivity) activity,
                        (DialogInterface) dialog, (Integer) which);
        }
    }
}
