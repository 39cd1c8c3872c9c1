/*
 * Click listener that captures a grid position, a title and an item list, and on each click passes
 * them with the clicked view to a static MainActivity handler. The list is held by reference, not
 * copied.
 */
package app.core;

import android.view.View;

import id.alley.multimuse.MainActivity;

import java.util.List;

public final class TileMenuClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final int position;
    public final List items;
    public final String title;

    public TileMenuClickListener(int position, MainActivity activity, String title, List items) {
        this.activity = activity;
        this.position = position;
        this.items = items;
        this.title = title;
    }

    @Override
    public void onClick(View v) {
        MainActivity.onTileMenuClick(
            activity, position, title, items, v);
    }
}
