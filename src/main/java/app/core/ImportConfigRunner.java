/*
 * Runnable that calls one of two static MainActivity import-config methods on the bound activity:
 * kind 0 calls the done method, and every other kind calls the finish method.
 */
package app.core;

import id.alley.multimuse.MainActivity;

public final class ImportConfigRunner implements Runnable {
    public final int kind;
    public final MainActivity activity;

    public ImportConfigRunner(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                MainActivity.onImportConfigDone(activity);
                return;
            default:
                MainActivity.onImportConfigFinish(activity);
                return;
        }
    }
}
