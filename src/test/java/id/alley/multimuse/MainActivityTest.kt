/*
 * Drives MainActivity end to end under Robolectric against TestServer, finding views by their
 * tags. Dialogs are reached through ShadowDialog, and started activities and toasts through the
 * shadow APIs. Server replies arrive on the paused main looper, so the await helper keeps idling
 * it until a condition holds. After each test, settle waits until no background thread is running
 * app code. signedIn registers a new user through the auth form, so each test starts on the home
 * page with its own account.
 */
package id.alley.multimuse

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import app.core.AccountApi
import app.core.AccountStore
import app.core.ActionDialog
import app.core.RawResponse
import app.core.TestServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * A getter, so every use reads the current test's application.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * A password that passes the form's strength checks; the weak values typed in the tests are
     * rejected before any request is sent.
     */
    private val strong = "Rahasia#123"

    @Before fun setUp() { TestServer.start() }

    /** A test ends only once the requests it started have answered and the answers have run. */
    @After fun tearDown() = settle()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Idles the main looper, then checks the condition, every 20 ms for up to 8 seconds. It throws
     * an AssertionError naming what it waited for.
     */
    private fun await(what: String, cond: () -> Boolean) {
        val until = System.currentTimeMillis() + 8000
        while (System.currentTimeMillis() < until) { idle(); if (cond()) return; Thread.sleep(20) }
        throw AssertionError("timed out waiting for $what")
    }

    /** Waits until no thread runs the app's code in the background, then runs what they posted. */
    private fun settle() {
        // Looks at every other live thread's stack and waits until none has a frame from the
        // app.core or id.alley.multimuse packages. It then idles once more so callbacks those
        // threads posted get to run.
        await("background work") {
            Thread.getAllStackTraces().none { (t, frames) -> t !== Thread.currentThread() &&
                frames.any { it.className.startsWith("app.core.") || it.className.startsWith("id.alley.multimuse.") } }
        }
        idle()
    }

    private fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * Throws instead of returning null, so a missing tag fails with its name rather than a later
     * NullPointerException.
     */
    private fun <T : View> MainActivity.v(tag: String): T = window.decorView.findViewWithTag<T>(tag)
        ?: throw AssertionError("no view tagged $tag")
    private fun MainActivity.textOf(tag: String) = v<TextView>(tag).text.toString()
    private fun MainActivity.type(tag: String, s: String) = v<EditText>(tag).setText(s)
    /**
     * Idles after the click so work the click posts to the main thread runs before the next step.
     */
    private fun MainActivity.click(tag: String) { v<View>(tag).performClick(); idle() }
    /**
     * Returns the most recently shown dialog, which may already be dismissed; callers compare it
     * with an earlier one to spot a new dialog.
     */
    private fun dialog(): Dialog = ShadowDialog.getLatestDialog()
    private fun <T : View> Dialog.v(tag: String): T = window!!.decorView.findViewWithTag<T>(tag)
        ?: throw AssertionError("no dialog view tagged $tag")

    /**
     * Depth-first search for the first TextView whose text is exactly the given string, taking
     * children in order.
     */
    private fun findText(v: View, text: String): View? = when {
        v is TextView && v.text.toString() == text -> v
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { findText(v.getChildAt(it), text) }
        else -> null
    }
    /**
     * Clicks a dialog entry by its visible text, as menu items have no tags.
     */
    private fun Dialog.item(text: String) { findText(window!!.decorView, text)!!.performClick(); idle() }

    /** Fills the auth form and submits it; returns the message of the result dialog. */
    private fun MainActivity.submitAuth(user: String, pass: String, phone: String? = null): String {
        // The auth_phone field is present only in register mode, so auth_switch is toggled to
        // register when a phone is given and back to login when it is not.
        if (phone != null && findViewWithTagOrNull("auth_phone") == null) click("auth_switch")
        if (phone == null && findViewWithTagOrNull("auth_phone") != null) click("auth_switch")
        type("auth_username", user); type("auth_password", pass); phone?.let { type("auth_phone", it) }
        // The earlier latest dialog is kept so the wait ends only when a new result dialog
        // appears. That dialog is cast to ActionDialog to read its message.
        val before = ShadowDialog.getLatestDialog()
        click("auth_submit")
        await("auth result") { ShadowDialog.getLatestDialog().let { it != null && it !== before } }
        return (dialog() as ActionDialog).messageView!!.text.toString()
    }
    private fun MainActivity.findViewWithTagOrNull(tag: String): View? = window.decorView.findViewWithTag(tag)

    /**
     * The counter keeps names unique within a run even when the nanoTime remainder repeats. For
     * example, a remainder of 123456 with a count of 0 gives user1234560.
     */
    private var userCount = 0
    /** Registers a fresh user through the auth page and leaves the activity on the home page. */
    private fun signedIn(): Pair<MainActivity, String> {
        val a = launch()
        val user = "user${System.nanoTime() % 1_000_000}${userCount++}"
        a.submitAuth(user, strong, "081234567890")
        // Dismisses the result dialog so the home page is on top.
        dialog().dismiss(); idle()
        assertNotNull(a.findViewWithTagOrNull("home_grid"))
        return a to user
    }

    // ------------------------------------------------------------------ issue 6: sign-in

    @Test fun registerLoginAndLogoutThroughTheAuthPage() {
        val a = launch()
        assertNotNull(a.findViewWithTagOrNull("auth_page"))
        val before = ShadowDialog.getLatestDialog()
        a.click("auth_switch")
        a.type("auth_username", "ab"); a.type("auth_password", strong); a.type("auth_phone", "081234567890")
        a.click("auth_submit")
        assertEquals("Username minimal 3 karakter.", a.textOf("auth_error"))
        a.type("auth_username", "weakling"); a.type("auth_password", "password")
        a.click("auth_submit")
        assertTrue(a.textOf("auth_error").startsWith("Password harus minimal 8 karakter"))
        assertTrue("nothing is sent", ShadowDialog.getLatestDialog() === before)

        val first = "alice${System.nanoTime() % 100000}"
        a.submitAuth(first, strong, "081234567890"); dialog().dismiss()
        // Logout goes through a confirmation dialog whose primary button must be pressed; the
        // stored token is then expected to be cleared.
        a.click("tab_3"); a.click("settings_logout")
        (dialog() as ActionDialog).primaryButton!!.performClick()
        await("auth page") { a.findViewWithTagOrNull("auth_page") != null }
        assertNull(AccountStore.getToken(app))

        a.submitAuth("bob${System.nanoTime() % 100000}", strong, "081298765432"); dialog().dismiss()
        assertNotNull(a.findViewWithTagOrNull("home_grid"))
        a.click("tab_3"); a.click("settings_logout"); (dialog() as ActionDialog).primaryButton!!.performClick()
        await("auth page") { a.findViewWithTagOrNull("auth_page") != null }

        // A failed login shows the same message in the result dialog and in auth_error.
        val wrong = a.submitAuth(first, "Salah#1234")
        assertEquals(wrong, a.textOf("auth_error"))
        assertTrue(wrong.isNotBlank())
        dialog().dismiss()
        a.submitAuth(first, strong); dialog().dismiss()
        assertNotNull(a.findViewWithTagOrNull("home_grid"))
        a.click("tab_3")
        assertTrue(a.textOf("settings_username").contains(first))
    }

    @Test fun verifyPhoneLeavesItPending() {
        val (a, _) = signedIn()
        // settle lets requests started by opening settings finish before the verify dialog is
        // opened.
        a.click("tab_3"); settle(); a.click("settings_verify")
        dialog().v<EditText>("verify_phone").setText("081211112222")
        (dialog() as ActionDialog).primaryButton!!.performClick()
        await("verification result") { ShadowToast.getTextOfLatestToast() == "Nomor tersimpan, menunggu verifikasi bot Telegram." }
        assertTrue(a.textOf("settings_username").endsWith("Nomor HP: 081211112222 (menunggu verifikasi bot)"))
    }

    // ------------------------------------------------------------------ issue 5: home and tabs

    @Test fun tabsTilesAndPullToRefresh() {
        val (a, user) = signedIn()
        // Pairs each tab index with the tag of the page it must show.
        for ((tab, page) in listOf(1 to "buy_content", 2 to "vpn_list", 3 to "settings_account", 0 to "home_grid")) {
            a.click("tab_$tab"); assertNotNull(page, a.findViewWithTagOrNull(page))
        }
        // Tiles 1 and 2 each start an activity carrying their index. The manifest is expected to
        // run each profile in its own process, named :profile1 and :profile2.
        val processes = (1..2).map { n ->
            a.click("tile_$n")
            val started = shadowOf(a).nextStartedActivity
            assertEquals(n, started.getIntExtra(ProfileActivity.EXTRA_PROFILE_INDEX, 0))
            a.packageManager.getActivityInfo(started.component!!, 0).processName
        }
        assertEquals(listOf("${app.packageName}:profile1", "${app.packageName}:profile2"), processes)
        // A locked tile only shows a toast and starts nothing; the dialog shown with it is then
        // dismissed.
        a.click("tile_5")
        assertEquals("Akun 5 terkunci. Beli/perpanjang profilnya buat membuka lagi; data dan login di dalamnya tidak dihapus.",
            ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(a).nextStartedActivity)
        dialog().dismiss()

        // A paid profile 5 known only on this device; the server answers unpaid, so a pull locks it.
        AccountApi.parseAccountResponse(app, RawResponse(200, JSONObject("""{"ok":true,"server_time":${System.currentTimeMillis()},
            "user":{"username":"$user","profiles":[{"index":5,"state":"active","expires_at":${System.currentTimeMillis() + 86_400_000}}]}}""")), null, false)
        a.click("tab_0")
        assertEquals("Ketuk buat membuka akun ini.", a.textOf("tile_action_5"))
        val refresh = a.v<View>("home_refresh")
        // Sends a synthetic touch at x 10 with zero down and event times. The sequence below drags
        // from y 10 to 600 and releases, which triggers pull-to-refresh.
        fun touch(action: Int, y: Float) = refresh.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10f, y, 0))
        touch(MotionEvent.ACTION_DOWN, 10f); touch(MotionEvent.ACTION_MOVE, 300f); touch(MotionEvent.ACTION_MOVE, 600f); touch(MotionEvent.ACTION_UP, 600f)
        await("refreshed tiles") { ShadowToast.getTextOfLatestToast() == "Status akun diperbarui ✔️" }
        assertTrue(a.textOf("tile_action_5").startsWith("Beli / Aktifkan"))
    }

    // ------------------------------------------------------------------ issue 7: password reset

    @Test fun passwordResetByOtpThenLogInWithTheNewPassword() {
        val (a, user) = signedIn()
        a.click("tab_3"); a.click("settings_logout"); (dialog() as ActionDialog).primaryButton!!.performClick()
        await("auth page") { a.findViewWithTagOrNull("auth_page") != null }
        a.click("auth_forgot")
        val reset = dialog()
        val status = reset.v<TextView>("reset_status")
        reset.v<EditText>("reset_username").setText(user)
        reset.v<EditText>("reset_phone").setText("12345")
        reset.v<View>("reset_request").performClick()
        assertEquals("Nomor HP terdaftar belum diisi dengan benar.", status.text.toString())
        reset.v<EditText>("reset_phone").setText("081299990000")
        reset.v<View>("reset_ok").performClick()
        assertTrue(status.text.startsWith("Tap Minta OTP dulu"))
        reset.v<View>("reset_request").performClick()
        await("mismatch") { status.text.startsWith("Username atau nomor HP tidak cocok") }
        reset.v<EditText>("reset_phone").setText("081234567890")
        reset.v<View>("reset_request").performClick()
        await("otp sent") { status.text.startsWith("Kode OTP 6 digit sudah dikirim") }
        // The server prints the OTP to the console, and TestServer.lastOtp reads it back from
        // there.
        val otp = TestServer.lastOtp(user)!!
        // An immediate second request hits the resend cooldown instead of sending another code.
        reset.v<View>("reset_request").performClick()
        assertTrue(status.text.startsWith("Tombol Kirim Ulang aktif lagi dalam"))
        reset.v<EditText>("reset_code").setText("12345")
        reset.v<View>("reset_ok").performClick()
        assertEquals("Kode OTP harus 6 digit, cek Telegram kamu.", status.text.toString())
        // Picks a six-digit code that cannot equal the real OTP, so the server's wrong-code reply
        // is certain.
        reset.v<EditText>("reset_code").setText(if (otp == "000000") "111111" else "000000")
        reset.v<View>("reset_ok").performClick()
        await("wrong code") { status.text == "Kode OTP salah. Cek lagi kode di Telegram kamu." }
        reset.v<EditText>("reset_code").setText(otp)
        reset.v<View>("reset_ok").performClick()
        // A correct code replaces the dialog with a second step for the new password. After the
        // change, the old password keeps the app on the auth page and the new one opens home.
        await("step 2") { dialog() !== reset }
        val step2 = dialog()
        step2.v<EditText>("reset_new_password").setText("Baru#4567")
        step2.v<EditText>("reset_repeat_password").setText("Baru#4567")
        step2.v<View>("reset_save").performClick()
        await("changed") { ShadowToast.getTextOfLatestToast() == "Password berhasil diganti ✅" }
        dialog().dismiss()
        a.submitAuth(user, strong); dialog().dismiss()
        assertNotNull(a.findViewWithTagOrNull("auth_page"))
        a.submitAuth(user, "Baru#4567"); dialog().dismiss()
        assertNotNull(a.findViewWithTagOrNull("home_grid"))
    }

    // ------------------------------------------------------------------ issue 8: buy page

    @Test fun buyPageOrderAndRedeem() {
        val (a, user) = signedIn()
        a.click("tab_1")
        // Only the price text before the first space is compared, so any text after it can change
        // without breaking the test.
        assertEquals("Rp50.000", a.textOf("pkg_price_all30").substringBefore(' '))
        assertEquals("Rp135.000", a.textOf("pkg_price_all90").substringBefore(' '))
        // Ordering with no package picked shows a toast and starts nothing. After picking, the
        // order link carries the package id and the username.
        a.click("buy_order")
        assertEquals("Pilih paket dulu", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(a).nextStartedActivity)
        a.click("pkg_all90"); a.click("buy_order")
        val order = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, order.action)
        assertEquals("https://t.me/example_order_bot?start=order_all90_$user", order.dataString)

        a.click("buy_redeem")
        val redeem = dialog()
        val status = redeem.v<TextView>("redeem_status")
        // An empty code is rejected locally. With a code, a profile-picker dialog may appear
        // first; either way the server is expected to refuse the code.
        redeem.v<View>("redeem_submit").performClick(); idle()
        assertEquals("Masukkan kode redeem dulu ya.", status.text.toString())
        redeem.v<EditText>("redeem_code").setText("KODE-123")
        redeem.v<View>("redeem_submit").performClick(); idle()
        if (dialog() !== redeem) dialog().item("Akun 3")
        await("refusal") { status.text.toString() == "Kode tidak valid atau sudah dipakai." }
    }

    // ------------------------------------------------------------------ issue 9: VPN tab

    private fun Dialog.edit(): EditText = findEdit(window!!.decorView)!!
    private fun findEdit(v: View): EditText? = when (v) {
        is EditText -> v
        is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { findEdit(v.getChildAt(it)) }
        else -> null
    }
    /**
     * Depends on the card layout: each card's first child is a group whose second child is the
     * name TextView.
     */
    private fun MainActivity.cardNames() = v<ViewGroup>("vpn_list").let { l ->
        (0 until l.childCount).mapNotNull { ((l.getChildAt(it) as? ViewGroup)?.getChildAt(0) as? ViewGroup)?.getChildAt(1) }
            .map { (it as TextView).text.toString() }
    }
    private fun MainActivity.card(i: Int) = v<ViewGroup>("vpn_list").getChildAt(i) as ViewGroup
    /**
     * The import button fires ACTION_OPEN_DOCUMENT. The test answers with a file URI, then waits
     * for a new dialog that is showing.
     */
    private fun MainActivity.importFile(f: java.io.File) {
        val before = ShadowDialog.getLatestDialog()
        click("vpn_import")
        val pick = shadowOf(this).nextStartedActivity
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.action)
        shadowOf(this).receiveResult(pick, android.app.Activity.RESULT_OK, Intent().setData(android.net.Uri.fromFile(f)))
        await("import answer") { ShadowDialog.getLatestDialog().let { it != null && it !== before && it.isShowing } }
    }

    @Test fun vpnImportSelectConnectRenameDelete() {
        val (a, _) = signedIn()
        a.click("tab_2")
        // Random 32-byte Base64 keys make each generated WireGuard-style config unique.
        fun key() = java.util.Base64.getEncoder().encodeToString(java.security.SecureRandom().generateSeed(32))
        fun conf(name: String) = java.io.File(app.cacheDir, name).apply {
            writeText("[Interface]\nPrivateKey = ${key()}\nAddress = 10.0.0.2/32\n[Peer]\nPublicKey = ${key()}\nAllowedIPs = 0.0.0.0/0\nEndpoint = 127.0.0.1:51820\n")
        }
        for (name in listOf("rumah", "kantor")) {
            a.importFile(conf("$name.conf"))
            dialog().edit().setText(name); (dialog() as ActionDialog).primaryButton!!.performClick(); idle()
        }
        assertEquals(listOf("rumah", "kantor"), a.cardNames())
        // Stored configs keep import order and the names typed at import. A plain text file is
        // rejected with an error dialog.
        assertEquals(listOf("rumah", "kantor"), AccountStore.listConfigs(app).map { it.name })
        a.importFile(java.io.File(app.cacheDir, "catatan.txt").apply { writeText("bukan config") })
        assertEquals("Config VPN tidak valid", findText(dialog().window!!.decorView, "Config VPN tidak valid")?.let { (it as TextView).text })
        dialog().dismiss(); idle()

        // Tapping a card makes it the active config and marks it TERPILIH.
        a.card(1).performClick(); idle()
        assertEquals(AccountStore.listConfigs(app)[1].id, AccountStore.getActiveId(app))
        assertNotNull(findText(a.card(1), "TERPILIH"))
        // Connecting starts the system VPN consent activity, which the test grants with RESULT_OK.
        // The home tab then shows the same connection detail.
        findText(a.card(1), "Hubungkan")!!.performClick(); idle()
        val consent = shadowOf(a).nextStartedActivity
        shadowOf(a).receiveResult(consent, android.app.Activity.RESULT_OK, null)
        await("tunnel up") { a.textOf("vpn_status").startsWith("Terhubung ke: kantor") }
        a.click("tab_0"); assertEquals("Terhubung ke: kantor", a.textOf("home_vpn_detail")); a.click("tab_2")
        // Connecting another card while one is up asks for confirmation first. Consent may or may
        // not be requested again, so a started activity is answered only if there is one.
        findText(a.card(0), "Hubungkan")!!.performClick(); idle()
        (dialog() as ActionDialog).primaryButton!!.performClick(); idle()
        shadowOf(a).nextStartedActivity?.let { shadowOf(a).receiveResult(it, android.app.Activity.RESULT_OK, null) }
        await("switched") { a.textOf("vpn_status").startsWith("Terhubung ke: rumah") }
        findText(a.card(0), "Putuskan")!!.performClick()
        await("tunnel down") { a.textOf("vpn_status").startsWith("VPN tidak terhubung") }

        // The ⋯ menu on each card offers rename and delete; both are checked against the list and
        // the store.
        findText(a.card(0), "⋯")!!.performClick(); idle()
        dialog().item("Ubah nama")
        dialog().edit().setText("rumah baru"); (dialog() as ActionDialog).primaryButton!!.performClick(); idle()
        assertEquals(listOf("rumah baru", "kantor"), a.cardNames())
        findText(a.card(1), "⋯")!!.performClick(); idle()
        dialog().item("Hapus VPN ini")
        (dialog() as ActionDialog).primaryButton!!.performClick(); idle()
        assertEquals(listOf("rumah baru"), a.cardNames())
        assertEquals(listOf("rumah baru"), AccountStore.listConfigs(app).map { it.name })
    }

    // ------------------------------------------------------------------ issue 10: tile menu

    @Test fun tileMenuRenamePhotoAndProfileLogout() {
        val (a, _) = signedIn()
        // A long press on tile 2 opens its menu, and the named entry is then clicked.
        fun menu(item: String) { a.v<View>("tile_2").performLongClick(); idle(); dialog().item(item) }
        menu("Ubah nama")
        dialog().v<EditText>("rename_input").setText("Belanja"); (dialog() as ActionDialog).primaryButton!!.performClick(); idle()
        assertEquals("Belanja", a.textOf("tile_label_2"))
        // A second activity shows the same label, so the rename was saved, not just shown.
        val again = launch()
        assertEquals("Belanja", again.textOf("tile_label_2"))
        again.finish()

        menu("Ganti foto profil")
        val pick = shadowOf(a).nextStartedActivity
        val png = java.io.File(app.cacheDir, "foto.png")
        // Writes a 300 by 200 PNG for the picker to return. It is expected to be stored under
        // filesDir/photos with the account key and profile index in the name.
        png.outputStream().use { android.graphics.Bitmap.createBitmap(300, 200, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) }
        shadowOf(a).receiveResult(pick, android.app.Activity.RESULT_OK, Intent().setData(android.net.Uri.fromFile(png)))
        idle()
        assertTrue(java.io.File(app.filesDir, "photos/photo_${a.accountKey()}_2.png").exists())
        assertNotNull(a.findViewWithTagOrNull("tile_photo_2"))

        val start = "http://127.0.0.1:9/start"
        // Marks profile 2 as logged in to Muse and sets a cookie on the start URL, so the profile
        // logout below has something to clear.
        a.profilePrefs().edit().putBoolean("muse_login_${a.accountKey()}_2", true).apply()
        android.webkit.CookieManager.getInstance().setCookie(start, "s=1")
        // Profile logout starts ProfileActivity2 with EXTRA_LOGOUT. Built with START_URL_PROPERTY
        // set, it is expected to clear the cookie and load the start URL. The property is cleared
        // right after setup so later activities are not affected.
        menu("Keluar dari akun ini")
        (dialog() as ActionDialog).primaryButton!!.performClick(); idle()
        val logout = shadowOf(a).nextStartedActivity
        assertEquals(ProfileActivity2::class.java.name, logout.component!!.className)
        assertTrue(logout.getBooleanExtra(ProfileActivity.EXTRA_LOGOUT, false))
        System.setProperty(ProfileActivity.START_URL_PROPERTY, start)
        val profile = Robolectric.buildActivity(ProfileActivity2::class.java, logout).setup().get()
        idle()
        System.clearProperty(ProfileActivity.START_URL_PROPERTY)
        assertNull(android.webkit.CookieManager.getInstance().getCookie(start))
        assertEquals(start, shadowOf(profile.webView).lastLoadedUrl)
        a.click("tab_0")
        assertNotNull(findText(a.v("tile_2"), "Belum login Muse"))

        menu("Ubah nama")
        // Saving an empty name restores the default tile label.
        dialog().v<EditText>("rename_input").setText(""); (dialog() as ActionDialog).primaryButton!!.performClick(); idle()
        assertEquals("Akun 2", a.textOf("tile_label_2"))
    }

    // ------------------------------------------------------------------ issue 13: settings

    @Test fun settingsLanguageFontAndContacts() {
        val (a, _) = signedIn()
        // The language choice is written to settings/language.txt and relabels the tabs at once. A
        // new activity reads the same choice, and switching back takes effect there.
        a.click("tab_3"); a.click("lang_en")
        assertEquals("en", java.io.File(app.filesDir, "settings/language.txt").readText())
        assertEquals("Settings", a.textOf("tab_3"))
        val again = launch()
        assertEquals("Settings", again.textOf("tab_3"))
        again.click("tab_3"); again.click("lang_id")
        assertEquals("Pengaturan", again.textOf("tab_3"))
        again.finish()

        // The font choice is saved in the settings prefs, and a profile activity opened afterwards
        // uses it as its WebView textZoom.
        a.click("tab_3"); a.click("font_115")
        assertEquals("Ukuran font diubah ke 115%.", ShadowToast.getTextOfLatestToast())
        assertEquals(115, app.getSharedPreferences(MainActivity.PREFS_SETTINGS, Context.MODE_PRIVATE).getInt(MainActivity.KEY_FONT, 0))
        a.click("tab_0"); a.click("tile_1")
        val profile = Robolectric.buildActivity(ProfileActivity::class.java, shadowOf(a).nextStartedActivity).setup().get()
        assertEquals(115, profile.webView.settings.textZoom)

        a.click("tab_3")
        // Each contact button opens its link with ACTION_VIEW.
        for ((tag, url) in listOf("contact_admin" to "https://t.me/example_admin", "contact_channel" to "https://t.me/example_channel")) {
            a.click(tag)
            val open = shadowOf(a).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, open.action)
            assertEquals(url, open.dataString)
        }
    }
}
