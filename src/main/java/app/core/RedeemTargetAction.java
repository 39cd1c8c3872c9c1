/*
 * Two-argument dialog callback that binds the activity, a code, a transform and an action. It
 * forwards them with the clicked dialog and item index to the MainActivity redeem-confirm handler
 * and returns its result.
 */
package app.core;

import android.content.DialogInterface;

import id.alley.multimuse.MainActivity;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class RedeemTargetAction implements Function2 {
    public final MainActivity activity;
    public final String code;
    public final Function1 transform;
    public final Function0 action;

    public RedeemTargetAction(MainActivity activity, String code, Function0 action, Function1 transform) {
        this.activity = activity;
        this.code = code;
        this.transform = transform;
        this.action = action;
    }

    @Override
    public Object invoke(Object o, Object o2) {
        // The casts throw ClassCastException when the arguments are not a DialogInterface and an
        // Integer.
        return MainActivity.onRedeemConfirmed(activity, code, transform, action,
                (DialogInterface) o, (Integer) o2);
    }

}
