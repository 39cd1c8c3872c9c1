/*
 * ShadowGoBackend: a stand-in for the device VPN part (WireGuard's GoBackend) under Robolectric.
 * The real GoBackend drives the phone's VPN through native code (libwg-go) that can't load in a
 * JVM test, so this shadow skips the native init and just remembers each tunnel's state.
 * Registered in src/test/resources/robolectric.properties.
 */
package app.stubs;

import android.content.Context;

import com.wireguard.android.backend.GoBackend;
import com.wireguard.android.backend.Tunnel;
import com.wireguard.config.Config;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

@Implements(GoBackend.class)
public class ShadowGoBackend {
    /** Tunnel state by tunnel name; shared like the device's VPN, cleared between tests. */
    private static final Map<String, Tunnel.State> STATES = new LinkedHashMap<>();

    @Implementation
    protected void __constructor__(Context context) {
        // no native library loading
    }

    @Implementation
    protected Tunnel.State getState(Tunnel tunnel) {
        synchronized (STATES) {
            return STATES.getOrDefault(tunnel.getName(), Tunnel.State.DOWN);
        }
    }

    @Implementation
    protected Tunnel.State setState(Tunnel tunnel, Tunnel.State state, Config config) {
        Tunnel.State old, now;
        synchronized (STATES) {
            old = STATES.getOrDefault(tunnel.getName(), Tunnel.State.DOWN);
            now = state == Tunnel.State.TOGGLE
                    ? (old == Tunnel.State.UP ? Tunnel.State.DOWN : Tunnel.State.UP)
                    : state;
            STATES.put(tunnel.getName(), now);
        }
        if (now != old) tunnel.onStateChange(now);
        return now;
    }

    @Implementation
    protected Set<String> getRunningTunnelNames() {
        Set<String> names = new LinkedHashSet<>();
        synchronized (STATES) {
            for (Map.Entry<String, Tunnel.State> e : STATES.entrySet()) {
                if (e.getValue() == Tunnel.State.UP) names.add(e.getKey());
            }
        }
        return names;
    }

    @Implementation
    protected String getVersion() {
        return "stub";  // the real one asks the native library
    }

    @Resetter
    public static void reset() {
        synchronized (STATES) {
            STATES.clear();
        }
    }
}
