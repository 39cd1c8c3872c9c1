/*
 * Long-click listener that opens the list controller's menu for a bound config item with a bound
 * flag, and always reports the long click as consumed.
 */
package app.core;

import android.view.View;

public final class ConfigLongClickListener implements View.OnLongClickListener {
    public final VpnListController controller;
    public final VpnConfig item;
    public final boolean flag;

    public ConfigLongClickListener(VpnListController controller, VpnConfig item, boolean flag) {
        this.controller = controller;
        this.item = item;
        this.flag = flag;
    }

    @Override
    public boolean onLongClick(View v) {
        controller.showItemMenu(item, flag);
        return true;
    }
}
