/*
 * Click listener carrying a target and a position. Kinds 0 to 4 pass the position and clicked view
 * to a MainActivity handler. Every other kind treats the target as an ActionDialog to dismiss and
 * report the position to.
 */
package app.core;

import android.view.View;

import id.alley.multimuse.MainActivity;

import kotlin.jvm.functions.Function2;

public final class PositionClickListener implements View.OnClickListener {
    public final int kind;
    public final Object target;
    public final int position;

    public PositionClickListener(Object target, int position, int kind) {
        this.kind = kind;
        this.target = target;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        switch (kind) {
            case 0:
                MainActivity.onBuyTargetClick((MainActivity) target, position, v);
                return;
            case 1:
                MainActivity.openProfile((MainActivity) target, position, v);
                return;
            case 2:
                MainActivity.onLockedTileAction((MainActivity) target, position, v);
                return;
            case 3:
                MainActivity.onTileClick((MainActivity) target, position, v);
                return;
            case 4:
                MainActivity.onRedeemCardClick((MainActivity) target, position, v);
                return;
            default:
                ActionDialog dialog = (ActionDialog) target;
                // Dismissal comes before the callback, so the callback runs with the dialog
                // already dismissed.
                dialog.dismiss();
                Function2 callback = dialog.firstCallback;
                // A null firstCallback means the click only dismisses the dialog.
                if (callback != null) {
                    // The int position is boxed to Integer for the Function2 call.
                    callback.invoke(dialog, position);
                }
                return;
        }
    }

}
