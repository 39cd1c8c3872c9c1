/*
 * Static helper that marks the VPN built by the given builder as unmetered by passing false to
 * setMetered.
 */
package app.phone;

import android.net.VpnService;

/** Disables the metered-connection flag on a VpnService.Builder. */
public abstract class VpnBuilderUtils {
    public static void disableMetering(VpnService.Builder builder) {
        builder.setMetered(false);
    }
}
