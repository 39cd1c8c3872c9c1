/*
 * Stateless callback that returns the result of MainActivity's static submit-redeem method.
 */
package app.core;

import id.alley.multimuse.MainActivity;

import kotlin.jvm.functions.Function0;

public final class SubmitRedeemAction implements Function0 {
    @Override
    public Object invoke() {
        return MainActivity.onSubmitRedeem();
    }

}
