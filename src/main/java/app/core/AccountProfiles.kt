/*
 * Derives a short hashed key for the signed-in account and files WebView profile data, caches and
 * profile preferences under that key. resolveAccountKey reads the key from an owner file in the
 * settings directory and falls back to the account preferences only while no owner file exists.
 * switchAccount writes that owner file. It may first adopt unprefixed legacy profiles once, moves
 * data from the old key to the new one only when both belong to the same person, and records the
 * new owner last. The owner file and the one-shot decision file are the state these calls share.
 */
package app.core

import android.app.ActivityManager
import android.content.Context
import java.io.File
import java.security.MessageDigest

object AccountProfiles {

    private const val MAX_PROFILES = 10
    private const val DECISION_FILE = "legacy_profiles_decided.txt"
    private const val KEY_FILE = "profile_owner.txt"

    /**
     * Holds the key of the account whose profiles are in use; isActiveAccount compares it with the
     * resolved key, and two nulls compare equal.
     */
    @Volatile var activeKey: String? = null

    fun resolveAccountKey(ctx: Context): String? {
        // Once the owner file exists its key is returned even when it is null, so the preferences
        // below are read only while no owner file exists.
        readOwner(ctx)?.let { return it.key }
        val prefs = ctx.getSharedPreferences("mymuse_account", Context.MODE_PRIVATE)
        val username = prefs.getString("username", null)?.takeIf { it.isNotBlank() }
        val userId = prefs.getLong("user_id", 0L).takeIf { it > 0L }
        return buildKey(username, userId)
    }

    /**
     * A positive user id wins over the username; e.g. userId 42 hashes "id:42" and username " Foo
     * " hashes "name:foo", each giving "u" plus 24 hex characters, 25 in all.
     */
    private fun buildKey(username: String?, userId: Long?): String? = when {
        userId != null && userId > 0 -> "u" + sha256Prefix("id:$userId")
        !username.isNullOrBlank()     -> "u" + sha256Prefix("name:${username.trim().lowercase()}")
        else                          -> null
    }

    private fun sha256Prefix(s: String): String {
        val bytes = MessageDigest.getInstance("SHA-256").digest(s.toByteArray())
        // The 32-byte digest becomes 64 hex characters, of which the first 24 (12 bytes) are kept.
        return bytes.joinToString("") { "%02x".format(it) }.take(24)
    }

    @JvmStatic fun isActiveAccount(ctx: Context): Boolean =
        activeKey == resolveAccountKey(ctx.applicationContext)

    @Synchronized
    fun switchAccount(ctx: Context, username: String?, userId: Long?, adoptLegacy: Boolean) {
        val app = ctx.applicationContext
        val newKey = buildKey(username, userId)
        val oldOwner = readOwner(app)
        val oldKey = oldOwner?.key
        // The legacy step runs only while the decision file is missing, and decideLegacy writes it
        // whether or not adoption happened, so declining once declines for good.
        val shouldAdopt = !File(getSettingsDir(app), DECISION_FILE).exists()

        if (shouldAdopt) {
            if (adoptLegacy && newKey != null) {
                // A null old key moves the unprefixed profileN directories and labels into the new
                // key's namespace.
                migrateNumberedProfiles(app, oldKey = null, newKey = newKey)
                migrateLabels(app, oldKey = null, newKey = newKey)
            }
            decideLegacy(app)
        }

        // Same key, including both null: only the stored username and id are refreshed and no data
        // moves.
        if (oldKey == newKey) {
            writeOwner(app, OwnerRecord(newKey, username, userId))
            return
        }

        // The previous owner is the same person under a new key: carry the profiles over.
        val sameAccount = oldOwner != null && oldKey != null && newKey != null && (
            (oldOwner.userId != null && oldOwner.userId == userId) ||
                (oldOwner.username != null && username != null &&
                    oldOwner.username.trim().lowercase() == username.trim().lowercase())
            )

        // The kill request is made for any key change, not only for same-account moves, and any
        // exception from it is swallowed.
        try {
            val am = app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            @Suppress("DEPRECATION")
            am.killBackgroundProcesses(app.packageName)
        } catch (e: Exception) { }

        if (sameAccount) {
            // The renames wait 300 ms after the kill request; the non-null assertions hold because
            // sameAccount requires both keys.
            try { Thread.sleep(300) } catch (e: InterruptedException) { Thread.currentThread().interrupt() }
            migrateNumberedProfiles(app, oldKey!!, newKey!!)
            migrateLabels(app, oldKey, newKey)
        }
        // Written last, so the new owner is recorded even after failed moves; for a different
        // person the old key's directories stay where they are.
        writeOwner(app, OwnerRecord(newKey, username, userId))
    }

    fun decideLegacy(ctx: Context) {
        try {
            File(getSettingsDir(ctx), DECISION_FILE).writeText("1")
        } catch (e: Exception) { }
    }

    /**
     * For each of profiles 1 to 10, moves app_webview_<old>_profileN (or app_webview_profileN when
     * oldKey is null) to app_webview_<new>_profileN, plus its two cache directories.
     */
    private fun migrateNumberedProfiles(ctx: Context, oldKey: String?, newKey: String) {
        for (i in 1..MAX_PROFILES) {
            val oldDir = if (oldKey == null) getWebViewDataDir(ctx, "profile$i")
            else getWebViewDataDir(ctx, "${oldKey}_profile$i")
            val newDir = getWebViewDataDir(ctx, "${newKey}_profile$i")
            moveDirIfAbsent(oldDir, newDir)

            val oldMarker = if (oldKey == null) "profile$i" else "${oldKey}_profile$i"
            val newMarker = "${newKey}_profile$i"
            moveWebViewCaches(oldMarker, ctx, newMarker)
        }
    }

    private fun migrateLabels(ctx: Context, oldKey: String?, newKey: String) {
        try {
            val prefs = ctx.getSharedPreferences("profiles", Context.MODE_PRIVATE)
            val edit = prefs.edit()
            var dirty = false
            for (i in 1..MAX_PROFILES) {
                val oldLabelKey = if (oldKey == null) "label_$i" else "label_${oldKey}_$i"
                val newLabelKey = "label_${newKey}_$i"
                val oldLabel = prefs.getString(oldLabelKey, null)
                // An existing new label is kept, but the old entry is removed either way, so on a
                // clash the old value is dropped.
                if (oldLabel != null) { if (!prefs.contains(newLabelKey)) edit.putString(newLabelKey, oldLabel); edit.remove(oldLabelKey); dirty = true }

                val oldTsKey = if (oldKey == null) "last_opened_$i" else "last_opened_${oldKey}_$i"
                val newTsKey = "last_opened_${newKey}_$i"
                // Zero means missing, so only positive timestamps move; a non-long value under
                // this key throws, and the catch then discards every pending edit because apply is
                // never reached.
                val ts = prefs.getLong(oldTsKey, 0L)
                if (ts > 0L) {
                    if (!prefs.contains(newTsKey)) edit.putLong(newTsKey, ts)
                    edit.remove(oldTsKey)
                    dirty = true
                }
            }
            // Commits only when at least one entry moved.
            if (dirty) edit.apply()
        } catch (e: Exception) { }
    }

    private fun getWebViewDataDir(ctx: Context, suffix: String): File {
        return File(ctx.dataDir, "app_webview_$suffix")
    }

    private fun moveWebViewCaches(oldSuffix: String, ctx: Context, newSuffix: String) {
        for (prefix in listOf("WebView_", "webview_")) {
            val oldDir = File(ctx.cacheDir, "$prefix$oldSuffix")
            val newDir = File(ctx.cacheDir, "$prefix$newSuffix")
            moveDirIfAbsent(oldDir, newDir)
        }
    }

    private fun moveDirIfAbsent(oldDir: File, newDir: File) {
        try {
            // Nothing happens when the source is not a directory or the target already exists, so
            // data already under the new name wins.
            if (oldDir.isDirectory && !newDir.exists()) oldDir.renameTo(newDir)
        } catch (e: Exception) {
        }
    }

    private fun getSettingsDir(ctx: Context): File {
        // Created on every call so the files below have a parent directory.
        return File(ctx.filesDir, "settings").also { it.mkdirs() }
    }

    private fun readOwner(ctx: Context): OwnerRecord? {
        val f = File(getSettingsDir(ctx), KEY_FILE)
        if (!f.exists()) return null
        return try {
            var key: String? = null
            var username: String? = null
            var userId: Long? = null
            // Lines are key=value; lines without '=' or starting with it are skipped, values are
            // trimmed, unknown keys are ignored and a later duplicate overwrites an earlier one.
            f.readLines().forEach { line ->
                val eq = line.indexOf('=')
                if (eq > 0) {
                    val k = line.substring(0, eq)
                    val v = line.substring(eq + 1).trim()
                    when (k) {
                        "key" -> key = v.ifBlank { null }
                        "username" -> username = v.ifBlank { null }
                        "user_id" -> userId = v.toLongOrNull()?.takeIf { it > 0 }
                    }
                }
            }
            OwnerRecord(key, username, userId)
        } catch (e: Exception) {
            // A read failure yields an all-null owner rather than null, so resolveAccountKey
            // returns null instead of falling back to preferences.
            OwnerRecord(null, null, null)
        }
    }

    /**
     * Nulls are written as empty values, which readOwner turns back into null.
     */
    private fun writeOwner(ctx: Context, info: OwnerRecord) {
        try {
            val target = File(getSettingsDir(ctx), KEY_FILE)
            val tmp = File(target.parentFile, "${target.name}.tmp")
            tmp.writeText(
                "key=${info.key ?: ""}\n" +
                "username=${info.username ?: ""}\n" +
                "user_id=${info.userId ?: ""}\n"
            )
            // The contents go to a temporary file first and are then renamed over the target
            // rather than written in place.
            tmp.renameTo(target)
        } catch (e: Exception) { }
    }
}
