/*
 * WebView download listener that hands each download request to one of two static ProfileActivity
 * handlers, chosen by kind. It also passes the owning activity and the WebView this listener was
 * built for. The URL, user agent, content disposition, MIME type and length all go through
 * unchanged.
 */
package app.core;

import android.webkit.DownloadListener;
import android.webkit.WebView;

import id.alley.multimuse.ProfileActivity;

public final class ProfileDownloadListener implements DownloadListener {
    public final int kind;
    public final ProfileActivity activity;
    public final WebView webView;

    public ProfileDownloadListener(ProfileActivity activity, WebView webView, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.webView = webView;
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition,
                                String mimeType, long contentLength) {
        switch (kind) {
            case 0:
                ProfileActivity.onWebViewDownload(activity, webView, url, userAgent,
                        contentDisposition, mimeType, contentLength);
                return;
            // Every kind other than 0 uses the popup handler.
            default:
                ProfileActivity.onPopupDownload(activity, webView, url, userAgent,
                        contentDisposition, mimeType, contentLength);
                return;
        }
    }
}
