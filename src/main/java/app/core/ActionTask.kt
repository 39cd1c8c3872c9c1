/*
 * Wraps one deferred action as a no-argument function, chosen by taskKind: 0 registers an account,
 * 1 redeems a code, 2 forwards to MainActivity.onRedeemConfirm, and any other value forwards to
 * ProfileActivity.callSaveDataUri. The untyped args are cast back per kind, so a caller must pass
 * the types that kind expects or invoke throws ClassCastException. Kinds 0 and 1 send a request
 * through AccountApi and pass its result to parseAccountResponse, which needs a non-null context.
 */
package app.core

import android.content.Context
import android.widget.EditText
import android.widget.TextView
import id.alley.multimuse.MainActivity
import id.alley.multimuse.ProfileActivity
import java.io.Serializable
import kotlin.jvm.internal.Ref
import org.json.JSONObject

// taskKind selects which deferred action this task performs
class ActionTask(private val arg1: Any?, private val arg2: Any?, private val arg3: Serializable?, private val context: Context?, private val taskKind: Int) : Function0<Any?> {
    /**
     * Fixes taskKind to 3, which falls to the else branch.
     */
    constructor(context: ProfileActivity, dataUrl: String, fileName: String, mime: String) : this(dataUrl, fileName, mime, context, 3)

    /**
     * Fixes taskKind to 1; the token goes in as the third argument of sendRequest, where
     * registration passes null.
     */
    constructor(code: String, profileIndex: Int?, token: String, context: Context?) : this(code, token, profileIndex, context, 1)

    override fun invoke(): Any? = when (taskKind) {
        0 -> {
            val body = JSONObject()
                .put("username", arg1 as String)
                .put("password", arg2 as String)
                .put("phone", arg3 as String)
            AccountApi.parseAccountResponse(
                context!!,
                AccountApi.sendRequest("POST", "/api/register", null, body),
                Translator.translate("Akun berhasil dibuat. Selamat datang di Myclone!"),
                clearPassword = true
            )
        }
        1 -> AccountApi.sendRequest(
            "POST", "/api/redeem", arg2 as String,
            JSONObject().put("code", arg1 as String).apply {
                // profile_index is added only for a non-null Int, so a null leaves a body with
                // just the code.
                val intParam = arg3 as Int?
                if (intParam != null) put("profile_index", intParam)
            }
        ).let { result ->
            val dayCount = result.json?.optInt("added_days", 0) ?: 0
            val kind = result.json?.optString("kind") ?: ""
            val profileIndex = result.json?.optInt("profile_index", 0) ?: 0
            // Example: added_days 7, kind "profile" and profile_index 4 give the per-account
            // message with 4 and 7. profile_index 2 with the same kind falls to the last branch.
            // added_days 0 wins over any kind.
            val successMessage = when {
                dayCount <= 0 -> Translator.translate("Kode berhasil dipakai.")
                kind == "profile" && profileIndex in 3..10 -> {
                    Tr("Kode berhasil dipakai. Akun %d bertambah %d hari.", profileIndex, dayCount)
                }
                kind == "all" -> {
                    Tr("Kode berhasil dipakai. Semua profil berbayar bertambah %d hari.", dayCount)
                }
                else -> Tr("Kode berhasil dipakai. Masa aktif bertambah %d hari.", dayCount)
            }
            // clearPassword is false here, unlike the registration branch.
            AccountApi.parseAccountResponse(context!!, result, successMessage, clearPassword = false)
        }
        2 -> MainActivity.onRedeemConfirm(arg1 as EditText, arg2 as TextView, arg3 as Ref.ObjectRef<*>, context as MainActivity)
        else -> ProfileActivity.callSaveDataUri(context as ProfileActivity, arg1 as String, arg2 as String, arg3 as String)
    }
}
