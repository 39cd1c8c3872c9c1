/*
 * Tests AccountApi and the account state it saves, under Robolectric. Some tests make real HTTP
 * calls to the in-process TestServer. Others pass hand-built RawResponse objects to
 * parseAccountResponse to pin down how responses are parsed. Parsing also writes to AccountStore,
 * so later reads such as getToken, getAccountState and resolveAccountKey see what the last parse
 * saved. TestServer.start has to run before sendRequest, because it sets the multimuse.server
 * property that requests are sent to.
 */
package app.core

import android.content.Context
import android.os.Looper
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AccountApiTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    /**
     * Sends a JSON body built from the pairs with a null token argument, as register and login are
     * made before any token is stored.
     */
    private fun post(path: String, vararg pairs: Pair<String, String>) =
        AccountApi.sendRequest("POST", path, null, JSONObject(mapOf(*pairs)))

    @Test
    fun registerThenMeGivesFreeProfilesAndWrongPasswordFailsAuth() {
        // The /api/me call below uses the token that parsing the register reply saved to
        // AccountStore. With nothing paid, only levels 1 and 2 are expected to open.
        TestServer.start()
        val registered = AccountApi.parseAccountResponse(
            context, post("/api/register", "username" to "ani", "password" to "Rahasia#1", "phone" to "081234567890"), "ani", false
        )
        assertTrue(registered is SuccessResult)
        val me = AccountApi.parseAccountResponse(
            context, AccountApi.sendRequest("GET", "/api/me", AccountStore.getToken(context), null), null, false
        ) as SuccessResult
        assertEquals("ani", me.state.username)
        assertEquals((1..2).toList(), (1..10).filter { me.state.canAccessLevel(it) })

        val wrong = AccountApi.parseAccountResponse(
            context, post("/api/login", "username" to "ani", "password" to "Salah#123"), "ani", true
        ) as Failure
        assertTrue(wrong.authFailed)
    }

    /**
     * The callbacks are posted to the main looper, which Robolectric holds paused, so each pass
     * idles it to let them run. The failure callback stores the string "network". If neither
     * callback fires within 10 seconds, outcome!! throws.
     */
    private fun refresh(): Any {
        var outcome: Any? = null
        AccountApi.refreshAccountAsync(context, { outcome = it }, { outcome = "network" })
        val deadline = System.currentTimeMillis() + 10_000
        while (outcome == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        return outcome!!
    }

    @Test
    fun refreshAccountAsyncReportsResultOrNetworkFailureOnMainThread() {
        TestServer.start()
        post("/api/register", "username" to "budi", "password" to "Rahasia#1", "phone" to "081234567891").let {
            AccountApi.parseAccountResponse(context, it, "budi", false)
        }
        assertEquals("budi", (refresh() as SuccessResult).state.username)
        // Nothing is expected to listen on port 1 of localhost, so the second refresh fails and
        // the failure callback runs. The next test's TestServer.start resets the property.
        System.setProperty("multimuse.server", "http://127.0.0.1:1")
        assertEquals("network", refresh())
    }

    /**
     * Builds a 200 reply with a chosen server_time, so tests can make the server clock agree with
     * or lag behind the device clock.
     */
    private fun reply(serverTime: Long, profiles: String) = RawResponse(200, JSONObject(
        """{"ok":true,"server_time":$serverTime,"user":{"username":"cici","verified":true,"profiles":$profiles}}"""
    ))

    @Test
    fun savedEntitlementsDecideAccessAndAnOlderServerTimeClosesPaidLevels() {
        val now = System.currentTimeMillis()
        val day = 24L * 60 * 60 * 1000
        // Worked numbers: profile 4 expires in one day plus one minute, sent as an ISO string. The
        // assertion expects 2 days, so a part day counts as a whole day. Profile 5 is locked,
        // profile 6 expired a day ago, and index 11 lies outside the 1..10 range being checked.
        val future = java.time.Instant.ofEpochMilli(now + day + 60_000).toString()
        val profiles = """[{"index":4,"state":"paid","expires_at":"$future"},{"index":5,"state":"locked","expires_at":${now + day}},
            {"index":6,"state":"paid","expires_at":${now - day}},{"index":11,"state":"paid","expires_at":${now + day}}]"""
        val state = (AccountApi.parseAccountResponse(context, reply(now, profiles), null, false) as SuccessResult).state
        assertEquals(listOf(1, 2, 3, 4), (1..10).filter { state.canAccessLevel(it) })
        assertEquals(2, state.daysUntilExpiry(4))

        // The server_time here is two days behind the device, so the saved state is marked
        // clockSuspicious. Paid level 4 closes while 1 to 3 stay open. The state is read back from
        // AccountStore, not from the result.
        AccountApi.parseAccountResponse(context, reply(now - 2 * day, profiles), null, false)
        val suspicious = AccountStore.getAccountState(context)
        assertTrue(suspicious.clockSuspicious)
        assertEquals(listOf(1, 2, 3), (1..10).filter { suspicious.canAccessLevel(it) })
    }

    @Test
    fun serverRefusalsBecomeFailuresWithTheirFlags() {
        // Covers three cases: a 400 with an error text sets profileExpired without authFailed and
        // passes the text through; a 502 with no body gives a message that includes the status
        // code; an ok reply without a user object is turned into a failure.
        val expired = AccountApi.parseAccountResponse(
            context, RawResponse(400, JSONObject("""{"ok":false,"error":"Masa profil habis"}""")), null, false
        ) as Failure
        assertTrue(expired.profileExpired && !expired.authFailed)
        assertEquals("Masa profil habis", expired.message)
        val broken = AccountApi.parseAccountResponse(context, RawResponse(502, null), null, false) as Failure
        assertEquals("Server bermasalah (kode 502). Coba lagi nanti.", broken.message)
        val noUser = AccountApi.parseAccountResponse(context, RawResponse(200, JSONObject("""{"ok":true}""")), null, false) as Failure
        assertEquals("Respons server tidak lengkap. Coba lagi nanti.", noUser.message)
    }

    @Test
    fun profilesFollowTheSamePersonToANewKeyButNotAnotherPerson() {
        // Saves an account whose user object has an optional numeric id, then returns the key that
        // resolveAccountKey derives from the saved account.
        fun signIn(user: String, id: Long?): String {
            val u = JSONObject().put("username", user).apply { if (id != null) put("id", id) }
            AccountApi.parseAccountResponse(context, RawResponse(200, JSONObject().put("ok", true).put("user", u)), null, false)
            return AccountProfiles.resolveAccountKey(context)!!
        }
        val labels = context.getSharedPreferences("profiles", Context.MODE_PRIVATE)
        val byName = signIn("Dewi", null)
        java.io.File(context.dataDir, "app_webview_${byName}_profile2").mkdirs()
        labels.edit().putString("label_${byName}_2", "Kerja").commit()

        val byId = signIn("dewi", 7L)
        assertTrue(byId != byName)
        assertTrue(java.io.File(context.dataDir, "app_webview_${byId}_profile2").isDirectory)
        assertEquals("Kerja", labels.getString("label_${byId}_2", null))

        val other = signIn("eko", 8L)
        assertTrue(!java.io.File(context.dataDir, "app_webview_${other}_profile2").exists())
        assertEquals(null, labels.getString("label_${other}_2", null))
        assertTrue(java.io.File(context.dataDir, "app_webview_${byId}_profile2").isDirectory)
    }
}
