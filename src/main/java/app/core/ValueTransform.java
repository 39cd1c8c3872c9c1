/*
 * One-argument callback with three modes chosen by kind. Kinds 0 and 1 turn an Integer into a buy
 * label using a bound AccountState. Every other kind passes a String to the redeem-result handler
 * along with a bound TextView.
 */
package app.core;

import android.widget.TextView;

import id.alley.multimuse.MainActivity;

import kotlin.jvm.functions.Function1;

public final class ValueTransform implements Function1 {
    public final int kind;
    public final Object source;

    public ValueTransform(Object source, int kind) {
        this.kind = kind;
        this.source = source;
    }

    @Override
    public Object invoke(Object o) {
        switch (kind) {
            case 0:
                return MainActivity.renderBuyLabel((AccountState) source, (Integer) o);
            case 1:
                return MainActivity.buyTargetLabel((AccountState) source, (Integer) o);
            default:
                return MainActivity.showRedeemResult((TextView) source, (String) o);
        }
    }

}
