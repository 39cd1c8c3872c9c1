/*
 * WebView value callback that passes the received value to one of two static ProfileActivity
 * handlers. Kind 0 treats the value as a String, and every other kind treats it as a Boolean.
 */
package app.core;

import android.webkit.ValueCallback;

import id.alley.multimuse.ProfileActivity;

public final class ProfileValueCallback implements ValueCallback {
    public final int kind;
    public final ProfileActivity activity;

    public ProfileValueCallback(ProfileActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onReceiveValue(Object o) {
        switch (kind) {
            case 0:
                ProfileActivity.onLoginStateDetected(activity, (String) o);
                return;
            default:
                // A value that is not a Boolean throws ClassCastException here.
                ProfileActivity.onLogoutComplete(activity, (Boolean) o);
                return;
        }
    }
}
