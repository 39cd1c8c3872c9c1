/*
 * Long-click listener that passes the bound WebView, the profile activity and the pressed view to
 * a static ProfileActivity handler, and returns its boolean as the consumed flag.
 */
package app.core;

import android.view.View;
import android.webkit.WebView;

import id.alley.multimuse.ProfileActivity;

public final class WebLongClickListener implements View.OnLongClickListener {
    public final WebView webView;
    public final ProfileActivity activity;

    public WebLongClickListener(ProfileActivity activity, WebView webView) {
        this.webView = webView;
        this.activity = activity;
    }

    @Override
    public boolean onLongClick(View v) {
        return ProfileActivity.onImageLongPress(webView, activity, v);
    }
}
