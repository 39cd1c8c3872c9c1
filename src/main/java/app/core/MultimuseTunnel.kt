/*
 * Tunnel identity with the fixed name multimuse; state changes go to VpnManager's current listener
 * and are dropped when none is set.
 */
package app.core

import com.wireguard.android.backend.Tunnel

/** Tunnel identitas kita: GoBackend butuh nama + listener state (kita simpan via VpnManager). */
class MultimuseTunnel : Tunnel {
    override fun getName(): String = "multimuse"
    override fun onStateChange(newState: Tunnel.State) {
        VpnManager.stateListener?.invoke(newState)
    }
}
