/*
 * Stateless callback that returns the result of MainActivity's static redeem-done method.
 */
package app.core;

import id.alley.multimuse.MainActivity;

import kotlin.jvm.functions.Function0;

public final class RedeemDoneAction implements Function0 {
    @Override
    public Object invoke() {
        return MainActivity.onRedeemDone();
    }

}
