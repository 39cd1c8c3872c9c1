/*
 * Sends JSON requests to the account server and turns replies into an AccountResult, caching the
 * account on the device. sendRequest returns the status and parsed body without judging either.
 * parseAccountResponse rejects failed replies and, on success, writes user details, an encrypted
 * entitlement snapshot, clock readings and the session token to the mymuse_account preferences. It
 * then switches the active account.
 */
package app.core

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

/**
 * Jembatan aplikasi ↔ server akun: kirim request, baca respons akun, dan
 * simpan entitlement (profil terbuka) terenkripsi di perangkat.
 */

object AccountApi {
    private val SERVER_BASE_URL: String
        get() = System.getProperty("multimuse.server", "https://account-api.example")!!

    /**
     * Returns epoch millis, or null for zero or negative values. A string is tried first as a
     * plain integer and only then as an ISO-8601 instant. For example, "0" parses to 0, is
     * rejected, then fails Instant.parse, so null.
     */
    fun parseExpiresAt(raw: Any?): Long? = when (raw) {
        is Number -> raw.toLong().takeIf { it > 0 }
        is String -> raw.toLongOrNull()?.takeIf { it > 0 } ?: try {
            Instant.parse(raw).toEpochMilli().takeIf { it > 0 }
        } catch (_: Exception) { null }
        else -> null
    }

    fun parseAccountResponse(
        context: Context,
        response: RawResponse,
        fallbackUsername: String?,
        clearPassword: Boolean
    ): AccountResult {
        val json = response.json
        val status = response.status
        // Failure covers a non-2xx status, a body that is missing or not JSON, and ok not true.
        // The server's error text is used when non-blank. A 401 sets authFailed; a 400 whose
        // message contains profile or profil, ignoring case, sets profileExpired.
        if (status !in 200..299 || json == null || !json.optBoolean("ok", false)) {
            val err = json?.optString("error")?.takeIf { it.isNotBlank() }
                ?: Tr("Server bermasalah (kode %d). Coba lagi nanti.", status)
            val isExpired = status == 400 && (err.contains("profile", true) || err.contains("profil", true))
            return Failure(err, authFailed = status == 401, profileExpired = isExpired)
        }
        val u = json.optJSONObject("user") ?: return Failure(Translator.translate("Respons server tidak lengkap. Coba lagi nanti."))
        val username = u.optString("username")
        if (username.isBlank()) return Failure(Translator.translate("Respons server tidak lengkap. Coba lagi nanti."))
        val profiles = ArrayList<ProfileEntitlement>()
        // Non-object entries and any index outside 1..10 are skipped; a missing index defaults to
        // 0, so it is skipped too. A missing state becomes locked.
        u.optJSONArray("profiles")?.let { arr ->
            for (i in 0 until arr.length()) {
                val item = arr.optJSONObject(i) ?: continue
                val idx = item.optInt("index", 0)
                if (idx !in 1..10) continue
                profiles += ProfileEntitlement(
                    index = idx,
                    state = item.optString("state", "locked"),
                    expiresAt = parseExpiresAt(item.opt("expires_at")),
                    source = item.optString("source").takeIf { it.isNotBlank() }
                )
            }
        }
        val allInfo = u.optJSONObject("all_profiles")
        val subInfo = u.optJSONObject("subscription")
        // The subscription expiry is used only when the all_profiles expiry is absent or not
        // positive.
        val allExpiry = parseExpiresAt(allInfo?.opt("expires_at"))
            ?: parseExpiresAt(subInfo?.opt("expires_at"))

        val phone = u.optString("phone").takeIf { it.isNotBlank() && !it.equals("null", ignoreCase = true) }
        val verified = u.optBoolean("verified", false)
        val isAdmin = u.optBoolean("is_admin", false)
        // Falls back to the device clock when server_time is absent or unparseable.
        val serverNow = parseExpiresAt(json.opt("server_time")) ?: System.currentTimeMillis()
        val newSessionToken = json.optString("token").takeIf { it.isNotBlank() }
        val userId = u.optLong("id", 0L).takeIf { it > 0L }
        // In this snapshot, -1 marks a missing expiry, and source is written only when present.
        val data = JSONObject().apply {
            put("all_expires_at", allExpiry ?: -1L)
            val pObj = JSONArray()
            for (p in profiles) {
                pObj.put(JSONObject().apply {
                    put("index", p.index)
                    put("state", p.state)
                    put("expires_at", p.expiresAt ?: -1L)
                    p.source?.let { put("source", it) }
                })
            }
            put("profiles", pObj)
        }
        val prefs = context.getSharedPreferences("mymuse_account", Context.MODE_PRIVATE)
        // last_server_time and last_elapsed are saved as a pair, tying the server time to the
        // monotonic clock at this moment.
        val editor = prefs.edit()
            .putString("username", username)
            .putString("phone", phone)
            .putBoolean("verified", verified)
            .putBoolean("is_admin", isAdmin)
            .putString("entitlement_enc", AccountStore.encrypt(data.toString()))
            .putLong("sub_expires_at", allExpiry ?: -1L)
            .putLong("last_server_time", serverNow)
            .putLong("last_elapsed", SystemClock.elapsedRealtime())
            .putBoolean("has_verified", true)
        // max_server_now only grows; a reply with an older server time leaves it unchanged.
        val lastMax = prefs.getLong("max_server_now", 0L)
        if (serverNow > lastMax) editor.putLong("max_server_now", serverNow)
        // Tanpa id dari server, id lama dipakai hanya kalau username-nya sama.
        val currentId = prefs.getLong("user_id", 0L).takeIf { it > 0L }
        // The stored username read here is still the previous account's, since the editor is not
        // yet applied. For example, with no server id, stored id 7 and stored name user1, the
        // reply USER1 keeps 7. Otherwise 0 is stored.
        val resolvedId = userId ?: if (currentId != null &&
            username.equals(prefs.getString("username", null)?.takeIf { it.isNotBlank() }, ignoreCase = true)) currentId else null
        editor.putLong("user_id", resolvedId ?: 0L)
        // A reply without a token drops the stored one only when clearPassword is true (login and
        // register, which start a new session); phone, redeem and the /api/me refresh keep it.
        if (newSessionToken != null) {
            editor.putString("token_enc", AccountStore.encrypt(newSessionToken))
        } else if (clearPassword) {
            editor.remove("token_enc")
        }
        // apply updates the in-memory preferences immediately and writes them to disk later.
        editor.apply()
        AccountProfiles.switchAccount(context, username, resolvedId, false)
        return SuccessResult(AccountStore.getAccountState(context), fallbackUsername)
    }

    fun sendRequest(method: String, path: String, token: String?, payload: JSONObject?): RawResponse {
        val connection = URL(SERVER_BASE_URL + path).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            connection.connectTimeout = 10_000
            connection.readTimeout = 15_000
            connection.setRequestProperty("Accept", "application/json")
            if (token != null) connection.setRequestProperty("Authorization", "Bearer $token")
            if (payload != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(payload.toString().toByteArray(Charsets.UTF_8)) }
            }
            // A non-2xx body is read from errorStream, which may be null. A missing, blank or
            // non-object body gives json null rather than an exception. Network errors still
            // throw, and finally disconnects on every path.
            val code = connection.responseCode
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.let { InputStreamReader(it, Charsets.UTF_8).buffered().readText() }.orEmpty()
            val json = try { if (text.isBlank()) null else JSONObject(text) } catch (_: Exception) { null }
            return RawResponse(code, json)
        } finally {
            connection.disconnect()
        }
    }

    fun refreshAccountAsync(
        context: Context,
        onComplete: (AccountResult) -> Unit,
        onNetworkFailed: () -> Unit
    ) {
        if (SERVER_BASE_URL.contains("YOUR-SUBDOMAIN")) {
            onComplete(
                Failure(
                    Translator.translate("Server akun belum terhubung. Akun 1-2 gratis, verifikasi ") +
                        Translator.translate("nomor HP buka Akun 3 gratis; profil berbayar terbuka ") +
                        Translator.translate("setelah server aktif dan pembelian kamu aktif.")
                )
            )
            return
        }
        val appContext = context.applicationContext

        thread {
            val main = Handler(Looper.getMainLooper())
            try {
                val response = sendRequest("GET", "/api/me", AccountStore.getToken(appContext), null)
                val result = parseAccountResponse(appContext, response, null, false)
                main.post { onComplete(result) }
            } catch (_: Exception) {
                main.post { onNetworkFailed() }
            }
        }
    }
}
