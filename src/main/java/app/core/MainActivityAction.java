/*
 * No-argument callback that runs one of twenty-six static MainActivity methods on the bound
 * activity, picked by kind, and returns that method's result. Kinds 0 through 24 each name one
 * method. Every other value, including 25 and all negatives, falls through to the register-auth
 * method.
 */
package app.core;

import id.alley.multimuse.MainActivity;

import kotlin.jvm.functions.Function0;

public final class MainActivityAction implements Function0 {
    /**
     * Fixed at construction and read by the switch on every invoke, so one instance always runs
     * the same method.
     */
    public final int kind;
    public final MainActivity activity;

    public MainActivityAction(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public Object invoke() {
        switch (kind) {
            case 0:
                return MainActivity.onLogoutConfirmed(activity);
            case 1:
                return MainActivity.onBuyPageRefresh(activity);
            case 2:
                return MainActivity.onBuyPageShow(activity);
            case 3:
                return MainActivity.refreshBuyPage(activity);
            case 4:
                return MainActivity.renderPackageSelection(activity);
            case 5:
                return MainActivity.queryVpnState(activity);
            case 6:
                return MainActivity.getVpnState(activity);
            case 7:
                return MainActivity.disconnectVpn(activity);
            case 8:
                return MainActivity.onVpnPageRefresh(activity);
            case 9:
                return MainActivity.onVpnPageReady(activity);
            case 10:
                return MainActivity.showHomeTab(activity);
            case 11:
                return MainActivity.showBuyTab(activity);
            case 12:
                return MainActivity.showVpnTab(activity);
            case 13:
                return MainActivity.showSettingsTab(activity);
            case 14:
                return MainActivity.showAuthPage(activity);
            case 15:
                return MainActivity.showLoginForm(activity);
            case 16:
                return MainActivity.submitAuthForm(activity);
            case 17:
                return MainActivity.onVpnCardButton(activity);
            case 18:
                return MainActivity.onVpnCardLink(activity);
            case 19:
                return MainActivity.renderVpnCard(activity);
            case 20:
                return MainActivity.accountPrefs(activity);
            case 21:
                return MainActivity.refreshSettingsAccount(activity);
            case 22:
                return MainActivity.onSettingsAccountLoad(activity);
            case 23:
                return MainActivity.refreshSettingsAccountDetails(activity);
            case 24:
                return MainActivity.onSettingsAccountRefresh(activity);
            // Reached for any kind outside 0 to 24, so an out-of-range kind runs showRegisterForm
            // instead of throwing.
            default:
                return MainActivity.showRegisterForm(activity);
        }
    }

}
