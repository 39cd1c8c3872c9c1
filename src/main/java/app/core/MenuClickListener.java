/*
 * Click listener with two modes, fixed by the constructor used: a package card (kind 0) or a
 * language row (kind 1). The payload is stored as Object and cast back in onClick to match that
 * kind.
 */
package app.core;

import android.view.View;

import id.alley.multimuse.MainActivity;

import kotlin.Pair;

public final class MenuClickListener implements View.OnClickListener {
    public final int kind;
    public final MainActivity activity;
    public final Object payload;

    public MenuClickListener(MainActivity activity, BuyPackage pkg) {
        this.kind = 0;
        this.activity = activity;
        this.payload = pkg;
    }

    /**
     * Taking the Pair first gives this constructor a signature distinct from the package one; it
     * sets kind 1.
     */
    public MenuClickListener(Pair language, MainActivity activity) {
        this.kind = 1;
        this.payload = language;
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        switch (kind) {
            case 0:
                MainActivity.onPackageCardClick(activity, (BuyPackage) payload, v);
                return;
            // Only kind 1 reaches here, because the two constructors set only 0 or 1.
            default:
                MainActivity.onLanguagePickerRowClick((Pair) payload, activity, v);
                return;
        }
    }
}
