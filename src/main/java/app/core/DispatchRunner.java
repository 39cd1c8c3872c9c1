/*
 * Runnable that carries a target and a value and delivers the value according to kind. It goes to
 * a Kotlin function, a MainActivity import handler or a ProfileActivity toast handler. For every
 * other kind it deletes a config and updates a list controller.
 */
package app.core;

import id.alley.multimuse.MainActivity;
import id.alley.multimuse.ProfileActivity;

import kotlin.jvm.functions.Function1;

public final class DispatchRunner implements Runnable {
    public final int kind;
    public final Object target;
    public final Object value;

    public DispatchRunner(int kind, Object target, Object value) {
        this.kind = kind;
        this.target = target;
        this.value = value;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                ((Function1) target).invoke((AccountResult) value);
                return;
            case 1:
                MainActivity.onImportConfigName((MainActivity) target, (String) value);
                return;
            case 2:
                ProfileActivity.showToastIfAlive((ProfileActivity) target, (String) value);
                return;
            default:
                VpnListController controller = (VpnListController) target;
                VpnConfig item = (VpnConfig) value;
                // Delete first, then refresh, then notify, so the refresh and the change callback
                // both run after the store has dropped the entry.
                AccountStore.deleteConfig(controller.activity, item.id);
                controller.refresh();
                controller.onChanged.invoke();
                return;
        }
    }
}
