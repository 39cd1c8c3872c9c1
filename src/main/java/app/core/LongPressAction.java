/*
 * Long-click listener that opens the list controller's menu for a bound config item with a bound
 * flag, and always reports the long click as consumed.
 */
package app.core;

import android.view.View;

public final class LongPressAction implements View.OnLongClickListener {
    public final VpnListController toggler;
    public final VpnConfig item;
    public final boolean flag;

    public LongPressAction(VpnListController toggler, VpnConfig item, boolean flag) {
        this.toggler = toggler;
        this.item = item;
        this.flag = flag;
    }

    @Override
    public boolean onLongClick(View v) {
        toggler.showItemMenu(item, flag);
        return true;
    }
}
