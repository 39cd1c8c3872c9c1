/*
 * Deferred image-result action that holds either a Bitmap or a Uri plus an index, with the
 * constructor used setting kind 0 or 1. On invoke it passes them to the matching static
 * MainActivity handler and returns that handler's result.
 */
package app.core;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcelable;

import id.alley.multimuse.MainActivity;

import kotlin.jvm.functions.Function0;

public final class ImageResultAction implements Function0 {
    public final int kind;
    public final MainActivity activity;
    public final int index;
    /**
     * Typed as Parcelable because both Bitmap and Uri implement it; invoke casts it back according
     * to kind.
     */
    public final Parcelable data;

    public ImageResultAction(Bitmap bitmap, MainActivity activity, int index) {
        this.kind = 0;
        this.activity = activity;
        this.index = index;
        this.data = bitmap;
    }

    public ImageResultAction(MainActivity activity, Uri uri, int index) {
        this.kind = 1;
        this.activity = activity;
        this.data = uri;
        this.index = index;
    }

    @Override
    public Object invoke() {
        switch (kind) {
            case 0:
                return MainActivity.onPhotoCropped((Bitmap) data, activity, index);
            default:
                return MainActivity.onPhotoPicked(activity, (Uri) data, index);
        }
    }

}
