/*
 * Dialog item callback that binds an activity, an index, a title and a class, and forwards the
 * clicked dialog and item index to one of two static MainActivity handlers. The constructor used
 * sets the kind: the one taking the index second gives 1, and the one taking the class second
 * gives 0. Both handlers receive the same bound values in the same order, so only the target
 * handler differs.
 */
package app.core;

import android.content.DialogInterface;

import id.alley.multimuse.MainActivity;

import kotlin.jvm.functions.Function2;

public final class DialogActionHandler implements Function2 {
    public final int kind;
    public final MainActivity activity;
    public final int index;
    public final String title;
    public final Class type;

    public DialogActionHandler(MainActivity activity, int index, String title, Class type) {
        this.kind = 1;
        this.activity = activity;
        this.index = index;
        this.title = title;
        this.type = type;
    }

    public DialogActionHandler(MainActivity activity, Class type, String title, int index) {
        this.kind = 0;
        this.activity = activity;
        this.type = type;
        this.title = title;
        this.index = index;
    }

    @Override
    public Object invoke(Object dialog, Object itemIndex) {
        switch (kind) {
            case 0:
                return MainActivity.onProfileLogoutConfirmed(activity, index, title, type,
                        (DialogInterface) dialog, (Integer) itemIndex);
            default:
                return MainActivity.onTileMenuItem(activity, index, title, type,
                        (DialogInterface) dialog, (Integer) itemIndex);
        }
    }
}
