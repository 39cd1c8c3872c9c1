/*
 * Runs one job selected by taskKind, casting the two Any? slots back to the types that kind
 * expects, so a caller must match them or invoke throws. Kinds 1 and 2 post their completion to
 * the main looper, and the else branch uses runOnUiThread, so their callbacks run on the UI
 * thread. Kinds 1 and 5 ignore exceptions from their network or disconnect step, while kind 2
 * turns them into an AccountError.
 */
package app.core

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import id.alley.multimuse.MainActivity
import org.json.JSONObject

class BackgroundTask(private val taskKind: Int, private val arg2: Any?, private val arg1: Any?) : Function0<Any?> {
    /**
     * Builds kind 1 with arg2 as the completion callback and arg1 as the token; the primary
     * constructor takes them in the reverse order.
     */
    constructor(arg1: String, arg2: () -> Unit) : this(1, arg2, arg1)

    override fun invoke(): Any? = when (taskKind) {
        0 -> {
            val context = arg2 as Context
            val result = AccountApi.sendRequest("GET", "/api/me", arg1 as String?, null)
            AccountApi.parseAccountResponse(context, result, null, false)
        }
        1 -> {
            val token = arg1 as String
            val onDone = arg2 as () -> Unit
            try {
                // Any exception is ignored, so onDone is posted whether or not the request
                // succeeded.
                AccountApi.sendRequest("POST", "/api/logout", token, JSONObject())
            } catch (e: Exception) {
            }
            Handler(Looper.getMainLooper()).post { onDone() }
            Unit
        }
        2 -> {
            val request = arg2 as () -> AccountResult
            val callback = arg1 as (AccountResult) -> Unit
            val result = try {
                request()
            } catch (e: Exception) {
                // Any exception from the request becomes an AccountError, so the callback always
                // receives a result.
                AccountError(
                    Translator.translate("Tidak bisa menghubungi server. Cek koneksi internet kamu, ") +
                        Translator.translate("lalu coba lagi.")
                )
            }
            Handler(Looper.getMainLooper()).post { callback(result) }
            Unit
        }
        3 -> MainActivity.onImportConfigUri(arg2 as MainActivity, arg1 as Uri)
        4 -> MainActivity.onSettingsAccountUpdate(arg2 as MainActivity, arg1 as AccountState)
        else -> {
            // Tears down the tunnel, then removes the config on the UI thread
            val controller = arg2 as VpnListController
            val config = arg1 as VpnConfig
            // A failed disconnect is ignored and the config is still deleted.
            try {
                VpnManager.disconnect(controller.activity)
            } catch (e: Exception) {
            }
            controller.activity.runOnUiThread {
                AccountStore.deleteConfig(controller.activity, config.id)
                controller.refresh()
                controller.onChanged()
            }
            Unit
        }
    }
}
