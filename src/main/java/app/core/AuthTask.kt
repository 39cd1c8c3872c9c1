/*
 * Performs a login (kind 0) or a phone submission (kind 1) as a deferred function, chosen by which
 * public constructor was used. Both send through AccountApi.sendRequest and return
 * parseAccountResponse's result, which needs a non-null context.
 */
package app.core

import android.content.Context
import org.json.JSONObject

class AuthTask private constructor(private val taskKind: Int, private val arg1: String, private val context: Context?, private val arg2: String) : Function0<Any?> {
    constructor(phone: String, context: Context?, token: String) : this(1, phone, context, token)

    constructor(username: String, password: String, context: Context?) : this(0, username, context, password)

    override fun invoke(): Any? = if (taskKind == 0) {
        val body = JSONObject().put("username", arg1).put("password", arg2)
        AccountApi.parseAccountResponse(
            context!!,
            AccountApi.sendRequest("POST", "/api/login", null, body),
            Translator.translate("Berhasil masuk."),
            clearPassword = true
        )
    } else {
        // In this branch arg1 is the phone, and arg2 goes in as the third argument of sendRequest,
        // where login passes null.
        val body = JSONObject().put("phone", arg1)
        AccountApi.parseAccountResponse(
            context!!,
            AccountApi.sendRequest("POST", "/api/phone", arg2, body),
            Translator.translate("Nomor tersimpan, menunggu verifikasi bot Telegram."),
            clearPassword = false
        )
    }
}
