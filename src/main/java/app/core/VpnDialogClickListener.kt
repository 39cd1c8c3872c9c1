/*
 * Handles both dialog steps for one saved VPN config: the item menu and the delete confirmation.
 * The public constructors set actionKind, 0 for the menu listener and 1 for the confirm listener.
 * Choosing delete in the menu builds a kind 1 instance with the same controller, config and
 * isActive. Every path that changes data saves through AccountStore, then calls
 * controller.refresh() and controller.onChanged(), so the list and the owner see the change.
 */
package app.core

import android.widget.EditText
import kotlin.concurrent.thread

class VpnDialogClickListener private constructor(private val actionKind: Int, private val isActive: Boolean, private val controller: VpnListController, private val config: VpnConfig) : (Any?, Any?) -> Unit {
    constructor(controller: VpnListController, config: VpnConfig, isActive: Boolean) : this(0, isActive, controller, config)
    constructor(isActive: Boolean, controller: VpnListController, config: VpnConfig) : this(1, isActive, controller, config)

    override fun invoke(dialog: Any?, which: Any?) {
        when (actionKind) {
            0 -> {
                // which is the chosen item index: 0 renames and 1 deletes. Other indexes do
                // nothing, and a non-Int value makes the cast throw.
                when ((which as Int)) {
                0 -> {
                    // The field is prefilled with the current name, and the cursor is placed at
                    // its end.
                    val input = EditText(controller.activity).apply {
                        setText(config.name)
                        setSelection(text.length)
                        hint = Translator.translate("Nama VPN")
                        setSingleLine(true)
                    }
                    ActionDialog(
                        activity = controller.activity,
                        title = Translator.translate("Ubah nama VPN"),
                        field = input,
                        primary = Translator.translate("Simpan"),
                        onPrimary = { _, _ ->
                            val newName = input.text.toString().trim()
                            if (newName.isNotEmpty()) {
                                // Rewrites the whole list and copies only the entry with a
                                // matching id; if that id is gone, the same list is saved
                                // unchanged.
                                val configs = AccountStore.listConfigs(controller.activity).map {
                                    if (it.id == config.id) it.copy(name = newName) else it
                                }
                                AccountStore.saveConfigs(controller.activity, configs)
                                controller.refresh()
                                controller.onChanged()
                            }
                        },
                        secondary = Translator.translate("Batal")
                    ).show()
                }
                1 -> {
                    ActionDialog(
                        activity = controller.activity,
                        title = Tr("Hapus \"%s\"?", config.name),
                        message = if (isActive) {
                            Translator.translate("VPN ini sedang terhubung. VPN akan diputuskan dulu, ") +
                                Translator.translate("lalu config-nya dihapus dari aplikasi.")
                        } else {
                            Translator.translate("Config VPN ini akan dihapus dari aplikasi. ") +
                                Translator.translate("File .conf asli di HP kamu tidak ikut terhapus.")
                        },
                        primary = Translator.translate("Hapus"),
                        onPrimary = VpnDialogClickListener(isActive, controller, config),
                        secondary = Translator.translate("Batal")
                    ).show()
                }
            }
            }
            else -> {
                // Confirmed delete: a connected VPN is disconnected off the main thread first
                if (isActive) {
                    // Kind 5 lands in BackgroundTask's else branch, which deletes the config and
                    // refreshes on the UI thread only after the disconnect attempt, even if that
                    // attempt throws.
                    thread {
                        BackgroundTask(5, controller, config).invoke()
                    }
                } else {
                    // When the config is not connected, the tunnel is left alone and the config is
                    // deleted at once on the calling thread.
                    AccountStore.deleteConfig(controller.activity, config.id)
                    controller.refresh()
                    controller.onChanged()
                }
            }
        }
    }
}
