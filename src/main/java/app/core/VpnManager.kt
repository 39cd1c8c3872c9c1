/*
 * Holds one shared GoBackend and one tunnel object, and brings that tunnel up or down for a stored
 * config. connect reads and parses the config file, takes the tunnel down when a different profile
 * is recorded as connected and still UP, then raises it and records the new id. disconnect lowers
 * it and clears that record. Both keep the connected id as connected_id in the vpn_configs
 * preferences.
 */
package app.core

import android.content.Context
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import java.io.BufferedReader
import java.io.StringReader

/** Kendali tunggal GoBackend + satu Tunnel identitas (Multimuse). */
object VpnManager {
    val tunnel = MultimuseTunnel()
    @Volatile var backend: GoBackend? = null
    @Volatile var stateListener: ((Tunnel.State) -> Unit)? = null

    /**
     * Double-checked creation: the volatile read skips the lock once a backend exists, and the
     * second check inside the lock stops two threads from each building one. The application
     * context is passed, not the caller's context.
     */
    fun getBackend(context: Context): GoBackend = backend ?: run {
        synchronized(this) {
            backend ?: GoBackend(context.applicationContext).also { backend = it }
        }
    }

    fun connect(context: Context, configId: String): Tunnel.State {
        val text = AccountStore.getConfigFile(context, configId).readText()
        val config = Config.parse(BufferedReader(StringReader(text)))
        // Kalau ada profil lain yang masih aktif, putuskan VPN lama dulu.
        val oldActive = AccountStore.getConnectedId(context)
        if (oldActive != null && oldActive != configId) {
            // If the state query throws, the old tunnel is treated as DOWN and left as it is.
            val currentState = try {
                getBackend(context).getState(tunnel)
            } catch (_: Exception) {
                Tunnel.State.DOWN
            }
            if (currentState == Tunnel.State.UP) {
                getBackend(context).setState(tunnel, Tunnel.State.DOWN, null)
                context.getSharedPreferences("vpn_configs", Context.MODE_PRIVATE)
                    .edit().remove("connected_id").apply()
            }
        }
        val result = getBackend(context).setState(tunnel, Tunnel.State.UP, config)
        // Preferences change only when the backend reports UP; any other returned state keeps the
        // previous records.
        if (result == Tunnel.State.UP) {
            context.getSharedPreferences("vpn_configs", Context.MODE_PRIVATE)
                .edit().putString("connected_id", configId).apply()
            // Jadikan profil yang tersambung sebagai profil aktif.
            AccountStore.setActiveId(context, configId)
        }
        return result
    }

    /** Putus VPN tanpa mengubah profil aktif/default. */
    fun disconnect(context: Context): Tunnel.State {
        val result = getBackend(context).setState(tunnel, Tunnel.State.DOWN, null)
        context.getSharedPreferences("vpn_configs", Context.MODE_PRIVATE)
            .edit().remove("connected_id").apply()
        return result
    }
}
