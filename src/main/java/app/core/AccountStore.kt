/*
 * The device store of the account and the VPN configs. The account half reads what
 * AccountApi.parseAccountResponse writes to the mymuse_account preferences (the entitlement
 * snapshot and the session token are kept AES-GCM encrypted) and builds an AccountState from it,
 * with the server time estimated from the last reply and the monotonic clock. The VPN half keeps
 * the ordered config ids, their names (name_<id>), active_id and connected_id in the vpn_configs
 * preferences and one private .conf file per id.
 */
package app.core

import android.content.Context
import android.os.SystemClock
import android.util.Base64
import java.io.File
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

/**
 * Values are stored as Base64 text of a random 12-byte IV followed by the AES-GCM ciphertext and
 * tag, so encrypt and decrypt must keep that layout in step. getAccountState turns a missing or
 * undecryptable entitlement snapshot into an empty profile list instead of failing. It also flags
 * the clock when the estimated server time falls behind the highest server time recorded.
 * deleteConfig drops an entry by rebuilding the id list through listConfigs, and saveConfigs sets
 * the order that listConfigs returns.
 */
object AccountStore {
    /**
     * The key is the 32-byte SHA-256 digest of a fixed string, so AES runs with a 256-bit key, and
     * the key is the same on every run.
     */
    private val key = SecretKeySpec(
        MessageDigest.getInstance("SHA-256").digest("id.alley.multimuse/account-store".toByteArray()), "AES"
    )

    fun encrypt(plain: String): String {
        // A new random IV on each call makes two encryptions of the same text differ.
        val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(128, iv))
        // doFinal appends the 16-byte tag, so a 5-byte input gives 12 + 5 + 16 = 33 bytes before
        // Base64.
        return Base64.encodeToString(iv + cipher.doFinal(plain.toByteArray(Charsets.UTF_8)), Base64.NO_WRAP)
    }

    /** Returns null for a missing or damaged value. */
    fun decrypt(encoded: String?): String? = try {
        // A null input returns null from decrypt without reaching the cipher.
        val bytes = Base64.decode(encoded ?: return null, Base64.NO_WRAP)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // The first 12 bytes are the IV. A tampered value, or one shorter than 12 bytes, throws
        // and is caught, so decrypt returns null.
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, bytes, 0, 12))
        String(cipher.doFinal(bytes, 12, bytes.size - 12), Charsets.UTF_8)
    } catch (_: Exception) { null }

    fun getToken(context: Context): String? =
        decrypt(context.getSharedPreferences("mymuse_account", Context.MODE_PRIVATE).getString("token_enc", null))

    fun getAccountState(context: Context): AccountState {
        val prefs = context.getSharedPreferences("mymuse_account", Context.MODE_PRIVATE)
        // Both damaged ciphertext and text that is not JSON leave data null, which gives no
        // profiles and a null allProfilesExpiresAt.
        val data = decrypt(prefs.getString("entitlement_enc", null))?.let {
            try { JSONObject(it) } catch (_: Exception) { null }
        }
        val profiles = ArrayList<ProfileEntitlement>()
        data?.optJSONArray("profiles")?.let { arr ->
            for (i in 0 until arr.length()) {
                val item = arr.optJSONObject(i) ?: continue
                profiles += ProfileEntitlement(
                    index = item.optInt("index", 0),
                    state = item.optString("state", "locked"),
                    expiresAt = item.optLong("expires_at", -1L).takeIf { it > 0 },
                    source = item.optString("source").takeIf { it.isNotBlank() }
                )
            }
        }
        val lastServer = prefs.getLong("last_server_time", 0L)
        // With last_server_time 1000000, last_elapsed 5000 and elapsedRealtime 8000, the estimate
        // is 1003000. A negative gap, such as after a reboot resets elapsedRealtime, is clamped to
        // 0. With no stored server time, the device wall clock is used.
        val estimated = if (lastServer > 0L) {
            lastServer + (SystemClock.elapsedRealtime() - prefs.getLong("last_elapsed", 0L)).coerceAtLeast(0L)
        } else System.currentTimeMillis()
        return AccountState(
            username = prefs.getString("username", null)?.takeIf { it.isNotBlank() },
            phone = prefs.getString("phone", null),
            verified = prefs.getBoolean("verified", false),
            isAdmin = prefs.getBoolean("is_admin", false),
            profiles = profiles,
            allProfilesExpiresAt = data?.optLong("all_expires_at", -1L)?.takeIf { it > 0 },
            estimatedServerNow = estimated,
            hasVerifiedStatus = prefs.getBoolean("has_verified", false),
            clockSuspicious = estimated < prefs.getLong("max_server_now", 0L)
        )
    }

    private fun vpnPrefs(context: Context) = context.getSharedPreferences("vpn_configs", Context.MODE_PRIVATE)

    /**
     * The vpn directory is created on each call if it is missing, and each config lives in
     * files/vpn/<id>.conf.
     */
    fun getConfigFile(context: Context, id: String): File =
        File(File(context.filesDir, "vpn").apply { mkdirs() }, "$id.conf")

    fun listConfigs(context: Context): List<VpnConfig> {
        val prefs = vpnPrefs(context)
        // A missing or empty ids value yields an empty list, and blank pieces from stray commas
        // are dropped.
        return prefs.getString("ids", "").orEmpty().split(',').filter { it.isNotBlank() }.map { id ->
            val file = getConfigFile(context, id)
            // For example, the line "Endpoint = host:51820" yields "host:51820". A missing file
            // gives a null endpoint.
            val endpoint = if (file.exists()) file.readLines().map { it.trim() }
                .firstOrNull { it.startsWith("Endpoint", ignoreCase = true) && it.contains('=') }
                ?.substringAfter('=')?.trim() else null
            // If no name is stored, the id is shown as the name.
            VpnConfig(id, prefs.getString("name_$id", null) ?: id, endpoint)
        }
    }

    fun saveConfigs(context: Context, configs: List<VpnConfig>) {
        val editor = vpnPrefs(context).edit().putString("ids", configs.joinToString(",") { it.id })
        for (c in configs) editor.putString("name_${c.id}", c.name)
        editor.apply()
    }

    @JvmStatic fun deleteConfig(context: Context, id: String) {
        // listConfigs still sees this id here, because the prefs are not yet edited, and the
        // filter then drops it.
        getConfigFile(context, id).delete()
        val prefs = vpnPrefs(context)
        val editor = prefs.edit().remove("name_$id")
            .putString("ids", listConfigs(context).filter { it.id != id }.joinToString(",") { it.id })
        if (prefs.getString("active_id", null) == id) editor.remove("active_id")
        if (prefs.getString("connected_id", null) == id) editor.remove("connected_id")
        editor.apply()
    }

    fun getActiveId(context: Context): String? = vpnPrefs(context).getString("active_id", null)

    fun setActiveId(context: Context, id: String?) {
        // Passing null to putString removes active_id.
        vpnPrefs(context).edit().putString("active_id", id).apply()
    }

    fun getConnectedId(context: Context): String? = vpnPrefs(context).getString("connected_id", null)
}
