/*
 * One-argument callback that binds an action, a transform, the activity and a code. It casts its
 * argument to AccountResult and returns the result of the MainActivity redeem-result handler.
 */
package app.core;

import id.alley.multimuse.MainActivity;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class RedeemResultCallback implements Function1 {
    public final Function0 action;
    public final MainActivity activity;
    public final Function1 transform;
    public final String code;

    public RedeemResultCallback(MainActivity activity, String code, Function0 action, Function1 transform) {
        this.action = action;
        this.activity = activity;
        this.transform = transform;
        this.code = code;
    }

    @Override
    public Object invoke(Object o) {
        // An argument that is not an AccountResult throws ClassCastException at this cast.
        return MainActivity.onRedeemResult(action, activity, transform, code,
                (AccountResult) o);
    }

}
