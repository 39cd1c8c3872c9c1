/*
 * Handles a dialog click by casting its three untyped fields according to kind. Kind 0 forwards to
 * MainActivity's account-result handler, and kind 1 forwards to ProfileActivity's WebView handler.
 * Any other kind renames a VPN config. The dialog and button arguments are cast to DialogInterface
 * and Int, so a mismatched field or argument throws ClassCastException.
 */
package app.core

import android.content.Context
import android.content.DialogInterface
import android.webkit.WebView
import android.widget.EditText
import id.alley.multimuse.MainActivity
import id.alley.multimuse.ProfileActivity

/** Impl generik dialog konfirmasi/inputan 1 tombol utama. */
class DialogHandler(
    val first: Any?,
    val second: Any?,
    val third: Any?,
    val kind: Int
) : (Any?, Any?) -> Any? {
    override fun invoke(d: Any?, w: Any?): Any? {
        return when (kind) {
            0 -> {
                val positiveAction = first as () -> Unit
                val cancelAction = second as (DialogInterface?) -> Unit
                val result = third as AccountResult
                MainActivity.onAccountResultDialogClick(positiveAction, cancelAction, result, d as DialogInterface, w as Int)
            }
            1 -> {
                val self = first as ProfileActivity
                val wv = second as WebView
                val filename = third as String
                ProfileActivity.onImageMenuItem(self, wv, filename, d as DialogInterface, w as Int)
            }
            else -> {
                val input = first as EditText
                val controller = second as VpnListController
                val config = third as VpnConfig
                // An entry that is empty after trimming does nothing. Otherwise the name is stored
                // as name_<configId> in vpn_configs, then controller.refresh and
                // controller.onChanged are called in that order.
                val newName = input.text.toString().trim()
                if (newName.isNotEmpty()) {
                    controller.activity.getSharedPreferences("vpn_configs", Context.MODE_PRIVATE).edit().putString("name_${config.id}", newName).apply()
                    controller.refresh(); controller.onChanged()
                }
                Unit
            }
        }
    }
}
