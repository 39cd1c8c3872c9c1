/*
 * Runnable that either invokes a stored Kotlin no-argument function (kind 0) or, for every other
 * kind, hides the spinner of a pull-to-refresh layout.
 */
package app.core;

import android.view.View;

import kotlin.jvm.functions.Function0;

public final class DeferredRunner implements Runnable {
    public final int kind;
    public final Object target;

    public DeferredRunner(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                ((Function0) target).invoke();
                return;
            default:
                PullToRefreshLayout layout = (PullToRefreshLayout) target;
                // The flag is checked when run, not when created, so a refresh that began in
                // between keeps the spinner visible.
                if (!layout.refreshing) layout.spinner.setVisibility(View.GONE);
                return;
        }
    }
}
