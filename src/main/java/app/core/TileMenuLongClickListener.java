/*
 * Long-click listener that captures a grid position, a title and an item list and hands them, with
 * the pressed view, to a static MainActivity handler.
 */
package app.core;

import android.view.View;

import id.alley.multimuse.MainActivity;

import java.util.List;

public final class TileMenuLongClickListener implements View.OnLongClickListener {
    public final MainActivity activity;
    public final int position;
    public final String title;
    public final List items;

    public TileMenuLongClickListener(int position, MainActivity activity, String title, List items) {
        this.activity = activity;
        this.position = position;
        this.items = items;
        this.title = title;
    }

    @Override
    public boolean onLongClick(View v) {
        // The handler's boolean becomes the return value, which tells Android whether the long
        // press was consumed.
        return MainActivity.onTileMenuLongClick(
            activity, position, title, items, v);
    }
}
