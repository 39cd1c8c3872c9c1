/*
 * Runnable that gates a profile activity in three steps. It ends the process when the account is
 * not active, stops if access enforcement fails, and otherwise schedules the entitlement check.
 */
package app.core;

import android.os.Process;

import id.alley.multimuse.ProfileActivity;

public final class ProfileAccessChecker implements Runnable {
    public final ProfileActivity activity;

    public ProfileAccessChecker(ProfileActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (!AccountProfiles.isActiveAccount(activity)) {
            // Not the active account: close the activity and kill the process.
            activity.finish();
            Process.killProcess(Process.myPid());
            return;
        }
        // A false result skips scheduling, so the entitlement check is scheduled only after access
        // is enforced.
        if (!activity.enforceProfileAccess()) {
            return;
        }
        activity.scheduleEntitlementCheck();
    }
}
