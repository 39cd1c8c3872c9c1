/*
 * Deferred action for ProfileActivity with two modes, chosen by constructor. One holds a WebView
 * and three strings for a blob download call. The other holds four strings for a decode-and-save
 * call. The payload field carries either the WebView or the fourth string and is cast back in
 * invoke.
 */
package app.core;

import android.webkit.WebView;

import id.alley.multimuse.ProfileActivity;

import kotlin.jvm.functions.Function0;

public final class DownloadAction implements Function0 {
    public final int kind;
    public final ProfileActivity activity;
    public final Object payload;
    public final String first;
    public final String second;
    public final String third;

    public DownloadAction(ProfileActivity activity, WebView webView, String first, String second, String third) {
        this.kind = 1;
        this.activity = activity;
        this.payload = webView;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    /**
     * Sets kind 0 and stores the fourth string in payload, which invoke passes as the last
     * argument.
     */
    public DownloadAction(String first, String second, ProfileActivity activity, String third, String fourth) {
        this.kind = 0;
        this.first = first;
        this.second = second;
        this.activity = activity;
        this.third = third;
        this.payload = fourth;
    }

    @Override
    public Object invoke() {
        switch (kind) {
            case 0:
                return ProfileActivity.decodeAndSaveData(first, second, activity, third, (String) payload);
            // Only the WebView constructor gives a kind other than 0.
            default:
                return ProfileActivity.callDownloadBlob(activity, (WebView) payload, first, second, third);
        }
    }

}
