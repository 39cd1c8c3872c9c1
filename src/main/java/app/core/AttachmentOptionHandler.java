/*
 * Dialog callback that binds two lists, the profile activity and a flag, and forwards the clicked
 * dialog and item index to a static ProfileActivity handler, returning its result.
 */
package app.core;

import android.content.DialogInterface;

import id.alley.multimuse.ProfileActivity;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.functions.Function2;

public final class AttachmentOptionHandler implements Function2 {
    public final List acceptTypes;
    public final ProfileActivity activity;
    public final List options;
    public final boolean multiple;

    /**
     * Both lists are kept by reference, not copied, so a change made through either side is seen
     * by the other.
     */
    public AttachmentOptionHandler(ArrayList acceptTypes, ProfileActivity activity, ArrayList options, boolean multiple) {
        this.acceptTypes = acceptTypes;
        this.activity = activity;
        this.options = options;
        this.multiple = multiple;
    }

    @Override
    public Object invoke(Object o, Object o2) {
        return ProfileActivity.onAttachmentOptionSelected(acceptTypes, activity, options, multiple,
                (DialogInterface) o, (Integer) o2);
    }

}
