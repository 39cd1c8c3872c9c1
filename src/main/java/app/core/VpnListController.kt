/*
 * Builds and updates the on-screen list of saved WireGuard configs and sends taps to the callbacks
 * supplied by the owner. refresh rebuilds every card from AccountStore on each call and marks the
 * selected and connected entries. It does nothing until listContainer is assigned. Connect
 * requests go through connectTo, which asks before switching away from a different connected
 * config. Long press and the ⋯ button open showItemMenu, whose listener edits the store and then
 * calls refresh and onChanged.
 */
package app.core

import android.app.Activity
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.wireguard.android.backend.Tunnel

/**
 * currentState is read again on every connectTo and refresh call; onConnect receives a config id.
 */
class VpnListController(
    @JvmField val activity: Activity,
    val currentState: () -> Tunnel.State,
    val onConnect: (String) -> Unit,
    val onDisconnect: () -> Unit,
    val onImport: () -> Unit,
    @JvmField val onChanged: () -> Unit
) {
    /**
     * The owner must set this first; refresh checks isInitialized and returns early instead of
     * throwing.
     */
    lateinit var listContainer: LinearLayout

    fun connectTo(config: VpnConfig) {
        val connectedId = AccountStore.getConnectedId(activity)
        val connectedName = AccountStore.listConfigs(activity).firstOrNull { it.id == connectedId }?.name
        // The prompt appears only when the tunnel is UP, a connected id is stored and it differs
        // from the target. Tapping the connected config itself, or any config while the tunnel is
        // down, calls onConnect straight away.
        if (currentState() == Tunnel.State.UP && connectedId != null && connectedId != config.id) {
            ActionDialog(
                activity = activity,
                title = Translator.translate("Ganti VPN?"),
                message = Tr(
                    "VPN \"%s\" akan diputuskan dulu, lalu \"%s\" dihubungkan. Semua akun akan pindah ke VPN baru ini.",
                    connectedName ?: Translator.translate("saat ini"), config.name
                ),
                primary = Translator.translate("Ganti & hubungkan"),
                onPrimary = { _, _ -> onConnect(config.id) },
                secondary = Translator.translate("Batal")
            ).show()
        } else {
            onConnect(config.id)
        }
    }

    /**
     * Truncates toward zero: 16 dp at density 2.75 gives 44 px, and 1 dp at 0.75 gives 0.
     */
    fun toPx(dp: Int): Int = (dp * activity.resources.displayMetrics.density).toInt()

    fun refresh() {
        if (!::listContainer.isInitialized) return
        val container = listContainer
        // All views are removed before rebuilding, so repeated calls never duplicate cards.
        container.removeAllViews()
        val configs = AccountStore.listConfigs(activity)
        // Selected and connected are stored separately, so a config can be selected without being
        // connected.
        val selectedId = AccountStore.getActiveId(activity)
        val connectedId = AccountStore.getConnectedId(activity)
        val tunnelOn = currentState() == Tunnel.State.UP

        // An empty list shows one hint card and returns early.
        if (configs.isEmpty()) {
            val empty = TextView(activity).apply {
                text = Translator.translate("Belum ada VPN tersimpan.\n") +
                    Translator.translate("Ketuk “Tambah VPN” buat import file config WireGuard (.conf) ") +
                    Translator.translate("dari server/provider kamu.")
                textSize = 14f
                setTextColor(ThemeColors.textSecondary)
                gravity = Gravity.CENTER
                setPadding(toPx(16), toPx(24), toPx(16), toPx(24))
                background = GradientDrawable().apply {
                    setColor(ThemeColors.surfaceDark)
                    cornerRadius = toPx(18).toFloat()
                }
            }
            container.addView(empty)
            return
        }

        configs.forEach { config ->
            val connected = tunnelOn && connectedId == config.id
            val selected = selectedId == config.id
            val card = LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                background = GradientDrawable().apply {
                    setColor(ThemeColors.surfaceDark)
                    cornerRadius = toPx(18).toFloat()
                    // Either flag draws the accent outline.
                    if (selected || connected) setStroke(toPx(2), ThemeColors.accent)
                }
                setPadding(toPx(14), toPx(12), toPx(14), toPx(12))
                layoutParams = LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = toPx(10) }
                isClickable = true
                // A card tap selects the config, or switches through connectTo when another
                // tunnel is up; the long press handler returns true to consume the event.
                setOnClickListener(ConfigClickListener(this@VpnListController, config, connected, 0))
                setOnLongClickListener {
                    showItemMenu(config, connected)
                    true
                }
            }
            val topRow = LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
            }
            topRow.addView(TextView(activity).apply {
                // The avatar letter is the first character after trimming, uppercased: " home"
                // gives H, and a blank name falls back to V.
                text = config.name.trim().firstOrNull()?.toString()?.uppercase() ?: "V"
                textSize = 16f
                typeface = Typeface.DEFAULT_BOLD
                setTextColor(Color.WHITE)
                gravity = Gravity.CENTER
                includeFontPadding = false
                background = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    setColor(if (connected) ThemeColors.success else ThemeColors.accent)
                }
                layoutParams = LinearLayout.LayoutParams(toPx(40), toPx(40)).apply { setMarginEnd(toPx(10)) }
            })
            topRow.addView(TextView(activity).apply {
                text = config.name
                textSize = 15f
                typeface = Typeface.DEFAULT_BOLD
                setTextColor(ThemeColors.textPrimary)
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
                // Zero width with weight 1 lets the name take the leftover row space and
                // ellipsize, which keeps the badge and menu button visible.
                layoutParams = LinearLayout.LayoutParams(0, -2, 1f)
            })
            // connected wins over selected, so a config that is both shows only the connected
            // badge in the success color.
            val badgeText = when {
                connected -> Translator.translate("TERHUBUNG")
                selected -> Translator.translate("TERPILIH")
                else -> null
            }
            if (badgeText != null) {
                topRow.addView(TextView(activity).apply {
                    text = badgeText
                    textSize = 10f
                    typeface = Typeface.DEFAULT_BOLD
                    setTextColor(Color.WHITE)
                    maxLines = 1
                    setSingleLine(true)
                    includeFontPadding = false
                    gravity = Gravity.CENTER
                    background = GradientDrawable().apply {
                        setColor(if (connected) ThemeColors.success else ThemeColors.accent)
                        cornerRadius = toPx(8).toFloat()
                    }
                    setPadding(toPx(8), toPx(3), toPx(8), toPx(3))
                    layoutParams = LinearLayout.LayoutParams(-2, -2).apply { setMarginStart(toPx(8)) }
                })
            }
            topRow.addView(TextView(activity).apply {
                text = "⋯"
                textSize = 18f
                setTextColor(ThemeColors.textSecondary)
                gravity = Gravity.CENTER
                includeFontPadding = false
                background = ColorDrawable(Color.TRANSPARENT)
                contentDescription = Tr("Ubah atau hapus VPN %s", config.name)
                isClickable = true
                isFocusable = true
                layoutParams = LinearLayout.LayoutParams(toPx(40), toPx(40)).apply { setMarginStart(toPx(2)) }
                // Both this button and the long press pass the connected flag captured during this
                // refresh.
                setOnClickListener { showItemMenu(config, connected) }
            })
            card.addView(topRow)
            card.addView(TextView(activity).apply {
                // Shows the endpoint when the config has one, otherwise a fixed label.
                text = config.endpoint?.let { "Server: $it" } ?: "Config WireGuard"
                textSize = 12f
                setTextColor(ThemeColors.textSecondary)
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
                // Left padding of 50 dp equals the 40 dp avatar plus its 10 dp end margin, so this
                // line sits under the name.
                setPadding(toPx(50), toPx(4), 0, 0)
            })
            card.addView(Button(activity).apply {
                text = Translator.translate(if (connected) "Putuskan" else "Hubungkan")
                textSize = 13f
                setTextColor(if (connected) ThemeColors.textPrimary else Color.WHITE)
                typeface = Typeface.DEFAULT_BOLD
                // Both minimum heights are zeroed so that padding alone sets the button height.
                minHeight = 0
                minimumHeight = 0
                background = GradientDrawable().apply {
                    setColor(if (connected) ThemeColors.surfaceMid else ThemeColors.accent)
                    cornerRadius = toPx(10).toFloat()
                }
                setPadding(toPx(12), toPx(9), toPx(12), toPx(9))
                layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = toPx(10) }
                setOnClickListener {
                    // connected is fixed when the card is built; after the tunnel changes, the
                    // button keeps its old action until refresh runs again.
                    if (connected) onDisconnect() else connectTo(config)
                }
            })
            container.addView(card)
        }
    }

    fun showItemMenu(config: VpnConfig, isConnected: Boolean) {
        // Item order must match VpnDialogClickListener, which treats index 0 as rename and 1 as
        // delete.
        ActionDialog(
            activity = activity,
            title = config.name,
            items = arrayOf(Translator.translate("Ubah nama"), Translator.translate("Hapus VPN ini")),
            onItem = VpnDialogClickListener(this, config, isConnected)
        ).show()
    }
}
