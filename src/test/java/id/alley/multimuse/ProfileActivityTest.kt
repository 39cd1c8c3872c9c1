/*
 * Tests ProfileActivity's opening rules, its download saving and its file chooser under
 * Robolectric. Account state comes from passing a hand-made server reply through AccountApi's own
 * parser. Each test points the start page at a fixed URL through a system property set before it
 * and cleared after it. Downloads are captured by registering output streams for MediaStore
 * download URIs on the shadow content resolver, and toasts are polled until the background save
 * reports back.
 */
package id.alley.multimuse

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewFactory
import android.widget.TextView
import app.core.AccountApi
import app.core.AccountProfiles
import app.core.DownloadBridge
import app.core.RawResponse
import java.io.ByteArrayOutputStream
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import org.robolectric.shadows.ShadowWebView

@RunWith(RobolectricTestRunner::class)
class ProfileActivityTest {
    private val start = "http://127.0.0.1:9/start"
    /**
     * One day in milliseconds.
     */
    private val day = 86_400_000L

    @Before fun setUp() { System.setProperty(ProfileActivity.START_URL_PROPERTY, start) }
    @After fun tearDown() { System.clearProperty(ProfileActivity.START_URL_PROPERTY) }

    /** Signs in through the app's own parser of the account server's reply. */
    private fun login(profiles: String = "[]") {
        val body = JSONObject("""{"ok":true,"server_time":${System.currentTimeMillis()},
            "user":{"id":7,"username":"tester","profiles":$profiles}}""")
        AccountApi.parseAccountResponse(RuntimeEnvironment.getApplication(), RawResponse(200, body), null, false)
    }

    /**
     * setup() runs the whole start-up, so when this returns the access checks are done and a
     * refused profile is already finishing.
     */
    private fun open(n: Int): ProfileActivity = Robolectric.buildActivity(ProfileActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), ProfileActivity::class.java).putExtra(ProfileActivity.EXTRA_PROFILE_INDEX, n)
    ).setup().get()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Collects what the app writes to the first MediaStore download entry. */
    private fun downloadsSink(a: Activity, n: Int = 1) = ByteArrayOutputStream().also {
        shadowOf(a.contentResolver).registerOutputStream(Uri.parse("${MediaStore.Downloads.EXTERNAL_CONTENT_URI}/$n"), it)
    }

    /**
     * Polls for up to 5 seconds, idling each round so posted toasts appear; the error reports the
     * last toast seen.
     */
    private fun awaitToast(prefix: String): String {
        val until = System.currentTimeMillis() + 5000
        while (System.currentTimeMillis() < until) {
            idle()
            val t = ShadowToast.getTextOfLatestToast()
            if (t != null && t.startsWith(prefix)) return t
            Thread.sleep(20)
        }
        throw AssertionError("no toast starting with '$prefix', last: ${ShadowToast.getTextOfLatestToast()}")
    }

    private fun findText(v: View, text: String): View? = when {
        v is TextView && v.text.toString() == text -> v
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { findText(v.getChildAt(it), text) }
        else -> null
    }

    @Test fun loggedInProfileOpensUnderItsSuffixAndLoadsStartPage() {
        login()
        val a = open(1)
        assertFalse(a.isFinishing)
        // Reads the WebView data-directory suffix through a hidden method via reflection, to check
        // it is the account key followed by _profile1.
        val suffix = WebViewFactory::class.java.getDeclaredMethod("getDataDirectorySuffix").apply { isAccessible = true }.invoke(null)
        assertEquals("${AccountProfiles.resolveAccountKey(a)}_profile1", suffix)
        // The page loaded is the start URL set in setUp.
        assertEquals(start, shadowOf(a.webView).lastLoadedUrl)
    }

    @Test fun lockedProfileFinishesWithLockedMessage() {
        login()
        // Profile 5 has no entitlement after an empty-profile login, so it is refused as locked.
        val a = open(5)
        assertTrue(a.isFinishing)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Akun 5 terkunci."))
    }

    @Test fun notLoggedInAsksForLoginFirst() {
        val a = open(1)
        assertTrue(a.isFinishing)
        // With no stored account every profile is refused and the user is asked to log in.
        assertEquals("Login akun Myclone dulu buat membuka Akun 1.", ShadowToast.getTextOfLatestToast())
    }

    @Test fun expiredEntitlementFinishesWithExpiredMessage() {
        // An entitlement that expired a day ago is refused with the expiry message.
        login("""[{"index":4,"state":"active","expires_at":${System.currentTimeMillis() - day}}]""")
        val a = open(4)
        assertTrue(a.isFinishing)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Masa aktif Akun 4 habis"))
    }

    @Test fun dataUrlDownloadIsSavedToDownloads() {
        login()
        val a = open(1)
        val sink = downloadsSink(a)
        // A base64 data: URL whose Content-Disposition gives the file name; the decoded bytes must
        // arrive in the sink as "hello".
        ProfileActivity.onWebViewDownload(a, a.webView, "data:text/plain;base64,aGVsbG8=", "UA",
            "attachment; filename=\"hello.txt\"", "text/plain", 5)
        assertEquals("Tersimpan di folder Download: hello.txt", awaitToast("Tersimpan"))
        assertEquals("hello", sink.toString("UTF-8"))
        // Exactly one Downloads row is inserted, and its display name comes from the header.
        val saved = shadowOf(a.contentResolver).insertStatements.single().contentValues
        assertEquals("hello.txt", saved.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
    }

    @Test fun blobChunksAreJoinedAndSaved() {
        login()
        val a = open(1)
        val sink = downloadsSink(a)
        val bridge = shadowOf(a.webView).getJavascriptInterface(ProfileActivity.BRIDGE_NAME) as DownloadBridge
        // begin returns the id used by the later calls; start gives the name, type and total size;
        // the chunks are appended in order and finish saves the file.
        val id = bridge.begin("notes", "text/plain")
        bridge.start(id, "notes", "text/plain", 11)
        bridge.chunk(id, "aGVsbG8g")
        bridge.chunk(id, "d29ybGQ=")
        bridge.finish(id)
        // The type text/plain adds .txt to the bare name.
        assertEquals("Tersimpan di folder Download: notes.txt", awaitToast("Tersimpan"))
        assertEquals("hello world", sink.toString("UTF-8"))
    }

    @Test fun longPressedImagesAreSavedWithTheirOwnType() {
        login()
        val a = open(1)
        val sinks = listOf(downloadsSink(a, 1), downloadsSink(a, 2))
        fun save(url: String) {
            // Fakes a long-press on an image by setting the hit-test result, then triggers the
            // long-click listener.
            shadowOf(a.webView).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, url))
            shadowOf(a.webView).onLongClickListener.onLongClick(a.webView); idle()
            findText(ShadowDialog.getLatestDialog().window!!.decorView, "Simpan gambar ke Download")!!.performClick(); idle()
        }
        fun saved(i: Int) = shadowOf(a.contentResolver).insertStatements[i].contentValues
        save("data:image/png;base64,iVBORw0KGgo=")
        awaitToast("Tersimpan")
        // A data: image is saved as myclone- plus digits, with the extension and MIME type taken
        // from the data URL.
        assertTrue(saved(0).getAsString(MediaStore.MediaColumns.DISPLAY_NAME).matches(Regex("myclone-\\d+\\.png")))
        assertEquals("image/png", saved(0).getAsString(MediaStore.MediaColumns.MIME_TYPE))
        assertArrayEquals(android.util.Base64.decode("iVBORw0KGgo=", 0), sinks[0].toByteArray())

        // The page reads the blob and reports its real type through the bridge.
        save("blob:$start/42")
        // For a blob: URL the app runs page script through __mmSaveBlob; the name it suggests is
        // extracted from that script.
        val name = Regex("__mmSaveBlob\\(\"blob:[^\"]*\",\"([^\"]*)\"").find(shadowOf(a.webView).lastEvaluatedJavascript)!!.groupValues[1]
        val bridge = shadowOf(a.webView).getJavascriptInterface(ProfileActivity.BRIDGE_NAME) as DownloadBridge
        // The test plays the page's part, reporting image/jpeg through the bridge, so the saved
        // name gets .jpg from that reported type.
        val id = bridge.begin(name, "image/jpeg")
        bridge.start(id, name, "image/jpeg", 3)
        bridge.chunk(id, "/9j/")
        bridge.finish(id)
        awaitToast("Tersimpan")
        assertTrue(saved(1).getAsString(MediaStore.MediaColumns.DISPLAY_NAME).matches(Regex("myclone-\\d+\\.jpg")))
    }

    @Test fun shortBlobFailsWithDownloadFailedMessage() {
        login()
        val a = open(1)
        val bridge = shadowOf(a.webView).getJavascriptInterface(ProfileActivity.BRIDGE_NAME) as DownloadBridge
        val id = bridge.begin("big.bin", "application/octet-stream")
        // The declared total of 1000 bytes is far more than the chunk holds.
        bridge.start(id, "big.bin", "application/octet-stream", 1000)
        bridge.chunk(id, "aGk=")
        bridge.finish(id)
        // A blob shorter than its declared size produces the failure toast and no Downloads row.
        assertEquals("Gagal mengunduh: big.bin", awaitToast("Gagal mengunduh"))
        assertTrue(shadowOf(a.contentResolver).insertStatements.isEmpty())
    }

    /**
     * Minimal chooser parameters where only the accept types vary between calls.
     */
    private fun params(vararg accept: String) = object : WebChromeClient.FileChooserParams() {
        override fun getMode() = WebChromeClient.FileChooserParams.MODE_OPEN
        override fun getAcceptTypes() = arrayOf(*accept)
        override fun isCaptureEnabled() = false
        override fun getTitle(): CharSequence? = null
        override fun getFilenameHint(): String? = null
        override fun createIntent() = Intent()
    }

    @Test fun chooserOffersFourSourcesPickReturnsUriAndCancelReturnsNull() {
        login()
        val a = open(1)
        val results = ArrayList<Array<Uri>?>()
        val callback = ValueCallback<Array<Uri>> { results += it }
        // Returning true means the app has taken charge of the callback.
        assertTrue(a.webView.webChromeClient!!.onShowFileChooser(a.webView, callback, params("image/*")))
        val dialog = ShadowDialog.getLatestDialog()
        findText(dialog.window!!.decorView, "Foto")!!.performClick()
        idle()
        val picked = Uri.parse("content://media/external/images/media/5")
        // Choosing the photo source starts an activity for result, and its RESULT_OK answer is
        // passed to the page as a one-element array.
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(picked))
        assertEquals(1, results.size)
        assertArrayEquals(arrayOf(picked), results[0])

        a.webView.webChromeClient!!.onShowFileChooser(a.webView, callback, params("image/*"))
        // Cancelling the source dialog delivers null, so the page is not left waiting on the
        // callback.
        ShadowDialog.getLatestDialog().cancel()
        idle()
        assertEquals(2, results.size)
        assertNull(results[1])

        // With camera permission granted, the camera source launches the capture intent directly.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA)
        for ((label, wanted) in listOf("Kamera" to MediaStore.ACTION_IMAGE_CAPTURE, "Foto" to "image/*", "Video" to "video/*", "File" to "*/*")) {
            a.webView.webChromeClient!!.onShowFileChooser(a.webView, callback, params())
            findText(ShadowDialog.getLatestDialog().window!!.decorView, label)!!.performClick()
            idle()
            val started = shadowOf(a).nextStartedActivityForResult.intent
            // The camera entry starts the image-capture action, while the other sources start an
            // intent that wraps, in EXTRA_INTENT, a pick intent of the listed MIME type.
            assertEquals(wanted, if (label == "Kamera") started.action else started.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.type)
        }
    }
}
