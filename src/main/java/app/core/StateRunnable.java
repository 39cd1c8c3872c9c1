/*
 * Runnable that carries a tunnel state captured at creation and, when run, passes it to one of
 * three static MainActivity handlers picked by kind.
 */
package app.core;

import com.wireguard.android.backend.Tunnel;

import id.alley.multimuse.MainActivity;

public final class StateRunnable implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final Tunnel.State state;

    public StateRunnable(MainActivity activity, Tunnel.State state, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.state = state;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                MainActivity.onRefreshVpnState(activity, state);
                return;
            case 1:
                MainActivity.onVpnStateChanged(activity, state);
                return;
            // Every kind other than 0 and 1 applies the state.
            default:
                MainActivity.applyVpnState(activity, state);
                return;
        }
    }
}
