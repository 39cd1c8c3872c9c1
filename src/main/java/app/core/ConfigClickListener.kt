/*
 * Handles taps on a VPN configuration entry: action 0 is the row itself, 1 opens its menu, and any
 * other value, as set by the secondary constructor, toggles the connection.
 */
package app.core

import android.content.Context
import android.view.View
import android.widget.Toast
import com.wireguard.android.backend.Tunnel

class ConfigClickListener(
    private val owner: VpnListController,
    private val config: VpnConfig,
    private val active: Boolean,
    private val action: Int
) : View.OnClickListener {

    /**
     * The reordered parameters give this constructor a distinct signature and fix the action to
     * the connect/disconnect toggle.
     */
    constructor(active: Boolean, owner: VpnListController, config: VpnConfig) : this(owner, config, active, 2)

    override fun onClick(v: View) {
        when (action) {
            0 -> when {
                active -> Toast.makeText(owner.activity, Tr("\"%s\" sedang terhubung.", config.name), Toast.LENGTH_SHORT).show()

                else -> {
                    val prefs = owner.activity.getSharedPreferences("vpn_configs", Context.MODE_PRIVATE)
                    val connectedId = prefs.getString("connected_id", null)
                    // Only when a different tunnel is connected does a tap switch directly;
                    // otherwise the entry just becomes the selected one for a later connect.
                    if (owner.currentState() == Tunnel.State.UP && connectedId != null && connectedId != config.id) {
                        // Another tunnel is up: switch straight to this one.
                        owner.connectTo(config)
                    } else {
                        prefs.edit().putString("active_id", config.id).apply()
                        owner.refresh()
                        owner.onChanged()
                        Toast.makeText(owner.activity, Tr("\"%s\" dipilih. Ketuk Hubungkan buat connect.", config.name),
                            Toast.LENGTH_SHORT).show()
                    }
                }
            }
            1 -> owner.showItemMenu(config, active)
            else -> if (active) owner.onDisconnect() else owner.connectTo(config)
        }
    }
}
