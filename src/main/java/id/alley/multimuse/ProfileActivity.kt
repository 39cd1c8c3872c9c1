/*
 * The WebView screen of one numbered Muse profile (1..10), started as that profile's own class
 * (ProfileActivity1..10, each in a process of its own). Its WebView data lives under the
 * directory suffix <accountKey>_profile<N>, so every profile keeps its own login. The screen checks
 * the profile's access (login, lock, paid period) on start and periodically, saves downloads
 * (data:, blob: through DownloadBridge, http(s) through DownloadManager) to the Download folder,
 * offers the attachment chooser, records whether the Muse page is logged in and can log the profile
 * out (EXTRA_LOGOUT).
 */
package id.alley.multimuse

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.ContentValues
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.util.Base64
import android.view.Gravity
import android.view.View
import android.webkit.CookieManager
import android.webkit.MimeTypeMap
import android.webkit.ValueCallback
import android.webkit.WebChromeClient.FileChooserParams
import android.webkit.WebSettings
import android.webkit.WebStorage
import android.webkit.WebView
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import app.core.AccountApi
import app.core.AccountProfiles
import app.core.AccountStore
import app.core.ActionDialog
import app.core.ActionTask
import app.core.ActivityDialogHandler
import app.core.BlobSession
import app.core.ChromeClient
import app.core.DialogHandler
import app.core.DispatchRunner
import app.core.DownloadBridge
import app.core.MediaSource
import app.core.PageClient
import app.core.ProfileAccessChecker
import app.core.AttachmentOptionHandler
import app.core.ProfileDownloadListener
import app.core.DownloadAction
import app.core.ProfileValueCallback
import app.core.ServerRequestAction
import app.core.ThemeColors
import app.core.Tr
import app.core.Translator
import app.core.WebLongClickListener
import java.io.File
import java.io.FileOutputStream
import java.net.URLDecoder
import java.util.Locale
import kotlin.concurrent.thread

/**
 * Base screen that ProfileActivity1..10 extend without adding anything. Which subclass starts
 * decides only the process, while the profile number comes from EXTRA_PROFILE_INDEX, so the two
 * must match for the data folder to line up with the intent.
 */
open class ProfileActivity : Activity() {
    lateinit var progressBar: ProgressBar
    lateinit var webView: WebView
    /**
     * Blob downloads in progress. onDestroy takes this map's own lock to close each session's
     * stream, delete its temp file and clear the map, so any code that adds or removes sessions
     * must hold the same lock.
     */
    val blobSessions: MutableMap<String, BlobSession> = HashMap()

    /**
     * Stays 0 until onCreate reads the extra. Any value outside 1..10 finishes the screen before a
     * WebView exists.
     */
    var profileIndex = 0
        private set
    /**
     * Set only after setDataDirectorySuffix has been attempted, so it stays null when onCreate
     * stops early.
     */
    var dataDirectorySuffix: String? = null
        private set
    private var accountKey: String? = null
    /**
     * Main-looper handler that carries only the delayed entitlement refresh. onDestroy clears it
     * so no refresh runs after the screen is gone.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val accessChecker = ProfileAccessChecker(this)
    /**
     * Success and failure of the server refresh both lead to the same local access check. If the
     * refresh fails, the check still runs on whatever state is stored, unless the screen is
     * already finishing.
     */
    private val entitlementRefresh = Runnable {
        AccountApi.refreshAccountAsync(this, { _ -> if (!isFinishing) accessChecker.run() }, { if (!isFinishing) accessChecker.run() })
    }
    /**
     * Pending answer for the page's file input. WebView expects exactly one onReceiveValue per
     * callback, so every path below ends in deliverFiles or a null answer.
     */
    private var fileCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Set by onAttachmentOptionSelected before it dismisses the dialog, so the posted dismiss
     * check can tell a pick from a cancel.
     */
    private var chooserOptionChosen = false
    private var cameraUri: Uri? = null
    /**
     * True only while a camera permission request started by the chooser is open. It keeps a stray
     * permission result from launching the camera.
     */
    private var pendingCamera = false
    /**
     * Download to retry once the storage permission result arrives. Only the latest request is
     * kept.
     */
    private var pendingDownload: (() -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Translator.loadLanguage(this)
        // Default 0 when the extra is missing, which the range check below rejects.
        profileIndex = intent.getIntExtra(EXTRA_PROFILE_INDEX, 0)
        if (profileIndex !in 1..10) { finish(); return }
        accountKey = AccountProfiles.resolveAccountKey(this)
        // Published on AccountProfiles before the access check, so the state read there belongs to
        // this account.
        AccountProfiles.activeKey = accountKey
        // On refusal the check has already toasted and called finish(). Returning here leaves
        // webView uninitialized, which onResume, onDestroy and onBackPressed test for.
        if (!enforceProfileAccess()) return
        // Must happen before the first WebView of this process exists; Android allows it once.
        val suffix = "${accountKey}_profile$profileIndex"
        // Both exceptions are swallowed. IllegalStateException comes when a WebView already exists
        // in this process; IllegalArgumentException comes for a suffix the platform rejects.
        // Either way the screen carries on with whatever data folder the process already has.
        try { WebView.setDataDirectorySuffix(suffix) } catch (_: IllegalStateException) {} catch (_: IllegalArgumentException) {}
        dataDirectorySuffix = suffix
        // Stored in milliseconds under last_opened_<accountKey>_<N> in the "profiles" preferences,
        // for example last_opened_abc_3.
        profilePrefs().edit().putLong("last_opened_${accountKey}_$profileIndex", System.currentTimeMillis()).apply()
        buildUi()
        // A logout intent skips the normal start page. onLogoutComplete loads it once cookies are
        // gone.
        if (intent.getBooleanExtra(EXTRA_LOGOUT, false)) logoutProfile() else webView.loadUrl(startUrl())
    }

    private fun profilePrefs() = getSharedPreferences("profiles", Context.MODE_PRIVATE)

    /**
     * Converts dp to pixels, truncating. For example, 14 dp at density 2.75 gives 38 px.
     */
    private fun px(dp: Int) = (dp * resources.displayMetrics.density).toInt()

    private fun buildUi() {
        window.statusBarColor = ThemeColors.backgroundDark
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(ThemeColors.background) }
        val bar = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setBackgroundColor(ThemeColors.surfaceDark); setPadding(px(14), px(6), px(6), px(6))
        }
        // A custom label from preferences wins. An empty or blank one falls back to the translated
        // "Akun %d" with the profile number.
        val label = profilePrefs().getString("label_${accountKey}_$profileIndex", null)?.takeIf { it.isNotBlank() } ?: Tr("Akun %d", profileIndex)
        bar.addView(TextView(this).apply {
            text = label; textSize = 17f; setTextColor(ThemeColors.textPrimary); setTypeface(typeface, Typeface.BOLD)
        }, LinearLayout.LayoutParams(0, -2, 1f))
        bar.addView(Button(this).apply {
            text = "↻"; textSize = 18f; setTextColor(ThemeColors.textPrimary); setBackgroundColor(ThemeColors.surfaceDark)
            setOnClickListener { webView.reload() }
        }, LinearLayout.LayoutParams(px(48), px(44)))
        // -1 is MATCH_PARENT, so the bar spans the full width.
        root.addView(bar, LinearLayout.LayoutParams(-1, -2))
        // Starts hidden with a 0..100 scale. It is public so other code can show page progress on
        // it.
        progressBar = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply { max = 100; visibility = View.GONE }
        root.addView(progressBar, LinearLayout.LayoutParams(-1, px(3)))
        webView = WebView(this)
        setupWebView(webView, popup = false)
        // Height 0 with weight 1 gives the WebView all the space below the bar and the 3 dp
        // progress line.
        root.addView(webView, LinearLayout.LayoutParams(-1, 0, 1f))
        setContentView(root)
    }

    private fun setupWebView(wv: WebView, popup: Boolean) {
        wv.setBackgroundColor(ThemeColors.background)
        wv.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            mediaPlaybackRequiresUserGesture = false
            javaScriptCanOpenWindowsAutomatically = true
            // Only the main view supports multiple windows, so window.open there can create a
            // pop-up. A pop-up cannot open further windows of its own.
            setSupportMultipleWindows(!popup)
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            // Uses the app-wide font setting as a percentage, with 100 meaning no scaling.
            textZoom = getSharedPreferences(MainActivity.PREFS_SETTINGS, MODE_PRIVATE).getInt(MainActivity.KEY_FONT, 100)
        }
        CookieManager.getInstance().setAcceptCookie(true)
        CookieManager.getInstance().setAcceptThirdPartyCookies(wv, true)
        // The same BRIDGE_NAME is the global that DOWNLOAD_HOOK_JS looks up, so renaming one
        // without the other breaks blob downloads.
        wv.addJavascriptInterface(DownloadBridge(this), BRIDGE_NAME)
        wv.webViewClient = PageClient(this, if (popup) 0 else 1)
        wv.webChromeClient = ChromeClient(this, if (popup) 0 else 1)
        // The kind numbers here are the reverse of the two clients above: the main view passes 0
        // and a pop-up passes 1.
        wv.setDownloadListener(ProfileDownloadListener(this, wv, if (popup) 1 else 0))
        wv.setOnLongClickListener(WebLongClickListener(this, wv))
    }

    /**
     * Public entry point for code that creates pop-up WebViews, so they get the same bridge and
     * listeners as the main view.
     */
    fun configurePopup(popup: WebView) = setupWebView(popup, popup = true)

    override fun onResume() {
        super.onResume()
        // onCreate may have finished early without building the UI, so nothing is checked then.
        if (isFinishing || !::webView.isInitialized) return
        accessChecker.run()
    }

    override fun onPause() {
        super.onPause()
        // Writes cookies to disk on every pause, so a login survives if the process is killed in
        // the background.
        CookieManager.getInstance().flush()
    }

    override fun onDestroy() {
        // Cancels a pending entitlementRefresh so it cannot run against a destroyed screen.
        handler.removeCallbacksAndMessages(null)
        // The page is still waiting for its file input, so it gets an explicit null.
        fileCallback?.onReceiveValue(null); fileCallback = null
        synchronized(blobSessions) {
            blobSessions.values.forEach { try { it.outputStream.close() } catch (_: Exception) {}; it.tempFile.delete() }
            blobSessions.clear()
        }
        // Destroyed last, after every native resource tied to it has been released.
        if (::webView.isInitialized) { webView.stopLoading(); webView.destroy() }
        super.onDestroy()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Walks back through the page history first and leaves the screen only when there is none.
        if (::webView.isInitialized && webView.canGoBack()) webView.goBack() else super.onBackPressed()
    }

    /** Shows why the profile can't open and finishes; true while it may stay open. */
    fun enforceProfileAccess(): Boolean {
        // Read from the local store without a server call, so it works offline.
        val state = AccountStore.getAccountState(this)
        // canAccessLevel takes the profile number, so access can differ per profile.
        if (state.canAccessLevel(profileIndex)) return true
        val message = when {
            !state.hasUsername() -> Tr("Login akun Myclone dulu buat membuka Akun %d.", profileIndex)
            // The "paid period ended" wording is chosen only when the clock is not suspicious.
            // With a suspicious device clock, the generic locked message is shown.
            !state.clockSuspicious && paidPeriodEnded(state) ->
                Tr("Masa aktif %s habis, profilnya terkunci lagi. Data dan login Muse di dalamnya tidak dihapus — perpanjang buat membuka lagi.", Tr("Akun %d", profileIndex))
            else -> Tr("Akun %d terkunci. Beli/perpanjang profilnya buat membuka lagi; data dan login di dalamnya tidak dihapus.", profileIndex)
        }
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
        finish()
        return false
    }

    private fun paidPeriodEnded(state: app.core.AccountState): Boolean {
        // Null when the account state lists no entry for this profile.
        val own = state.profiles.find { it.index == profileIndex }
        // A locked profile with no end date was never paid, so the generic locked message applies.
        if (own?.state == "locked" && own.expiresAt == null) return false
        // Collects both possible end times, the profile's own and the all-profiles one, skipping
        // nulls.
        val ends = listOfNotNull(own?.expiresAt, state.allProfilesExpiresAt)
        // Ended only when every known end is at or before the estimated server time. For example,
        // ends 100 and 200 at now 150 give false, because one period still runs.
        return ends.isNotEmpty() && ends.all { it <= state.estimatedServerNow }
    }

    /** Re-checks the entitlement with the server after a while (ProfileAccessChecker reschedules). */
    fun scheduleEntitlementCheck() {
        // Removing first keeps at most one refresh pending, however often this is called.
        handler.removeCallbacks(entitlementRefresh)
        // Waits 300000 ms, which is five minutes.
        handler.postDelayed(entitlementRefresh, ENTITLEMENT_CHECK_MS)
    }

    /**
     * The !! cannot fail, because getProperty returns the non-null default when the property is
     * unset.
     */
    fun startUrl(): String = System.getProperty(START_URL_PROPERTY, DEFAULT_START_URL)!!

    /**
     * The script returns at once if window.__mmSaveBlob is already set, so injecting after every
     * page load installs it only once per page.
     */
    fun injectDownloadHook(view: WebView) = view.evaluateJavascript(DOWNLOAD_HOOK_JS, null)

    fun detectClaudeLogin(view: WebView, url: String?) {
        // A start URL without a host disables the check.
        val host = Uri.parse(startUrl()).host ?: return
        // Runs only on the start host or its subdomains. For example, with start host x.example, a
        // page on api.x.example is checked.
        if (url == null || Uri.parse(url).host?.endsWith(host) != true) return
        @Suppress("UNCHECKED_CAST")
        view.evaluateJavascript(LOGIN_CHECK_JS, ProfileValueCallback(this, 0) as ValueCallback<String>)
    }

    /**
     * Stored as muse_login_<accountKey>_<N> in the "profiles" preferences.
     */
    private fun setMuseLoggedIn(loggedIn: Boolean) {
        profilePrefs().edit().putBoolean("muse_login_${accountKey}_$profileIndex", loggedIn).apply()
    }

    /** Clears this profile's cookies and web storage; onLogoutComplete follows. */
    fun logoutProfile() {
        // Storage, cache and cookies here belong to this process's data folder, which the suffix
        // made specific to this profile, so other profiles keep their logins.
        WebStorage.getInstance().deleteAllData()
        // The true argument also clears cached files on disk, not only in memory.
        webView.clearCache(true)
        @Suppress("UNCHECKED_CAST")
        CookieManager.getInstance().removeAllCookies(ProfileValueCallback(this, 1) as ValueCallback<Boolean>)
    }

    // ---- attachments ----

    fun showAttachmentChooser(callback: ValueCallback<Array<Uri>>, params: FileChooserParams): Boolean {
        // Any earlier chooser still waiting is answered with null first, so no callback is left
        // without an answer.
        fileCallback?.onReceiveValue(null)
        fileCallback = callback
        chooserOptionChosen = false
        val accept = ArrayList<String>()
        params.acceptTypes?.forEach { t -> t.split(',').map { it.trim() }.filter { it.isNotEmpty() }.forEach { accept += it } }
        val options = ArrayList<MediaSource>()
        // The major type of each entry, such as "image" for image/png. An extension like ".pdf"
        // stays as it is.
        val wantsOnly = accept.map { it.substringBefore('/') }.toSet()
        val anyType = accept.isEmpty() || accept.any { it == "*/*" || it.startsWith(".") }
        // For example, accept image/png gives Kamera, Foto and File, but not Video.
        if (anyType || "image" in wantsOnly) { options += MediaSource.CAMERA; options += MediaSource.PHOTOS }
        if (anyType || "video" in wantsOnly) options += MediaSource.VIDEOS
        // File is always offered, whatever the page accepts.
        options += MediaSource.FILES
        val pick = AttachmentOptionHandler(accept, this, options, params.mode == FileChooserParams.MODE_OPEN_MULTIPLE)
        val cancel = ActivityDialogHandler(this, 1)
        ActionDialog(
            this, title = Tr("Tambah lampiran"),
            items = options.map { Tr(OPTION_LABELS.getValue(it)) }.toTypedArray(),
            onItem = { d, w -> pick.invoke(d, w) },
            secondary = Tr("Batal")
        ).apply {
            // An item tap dismisses first and then picks; the check runs after both.
            setOnDismissListener { d -> handler.post { if (!chooserOptionChosen) cancel.invoke(d, DialogInterface.BUTTON_NEGATIVE) } }
            // If the user taps Batal, presses back or taps outside, the posted check finds
            // chooserOptionChosen false and sends the cancel.
            show()
        }
        // True tells WebView this screen will answer the callback itself.
        return true
    }

    private fun deliverFiles(uris: Array<Uri>?) {
        // Returns quietly when nothing waits, so a second delivery for the same request does
        // nothing.
        val cb = fileCallback ?: return
        // Cleared before the answer is sent, so a reentrant call cannot answer the same callback
        // twice.
        fileCallback = null
        cb.onReceiveValue(uris)
    }

    private fun launchPicker(intent: Intent) {
        // Without a picker app, the page gets null instead of waiting forever.
        try { startActivityForResult(intent, REQ_FILE) } catch (_: ActivityNotFoundException) {
            Toast.makeText(this, Tr("Tidak ada aplikasi buat memilih file."), Toast.LENGTH_SHORT).show(); deliverFiles(null)
        }
    }

    private fun launchCamera() {
        try {
            val values = ContentValues().apply {
                put(MediaStore.Images.Media.DISPLAY_NAME, "myclone-${System.currentTimeMillis()}.jpg")
                put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
            }
            // The camera writes into this pre-created gallery row. A failed insert jumps to the
            // catch, which answers with null.
            val out = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: throw IllegalStateException()
            // Kept so the result can hand this URI to the page or delete the empty row.
            cameraUri = out
            startActivityForResult(Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, out)
                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION), REQ_CAMERA)
        } catch (_: Exception) {
            cameraUri = null
            Toast.makeText(this, Tr("Tidak bisa membuka kamera."), Toast.LENGTH_SHORT).show(); deliverFiles(null)
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            REQ_FILE -> {
                val picked = ArrayList<Uri>()
                if (resultCode == RESULT_OK && data != null) {
                    // Multi-select results come in clipData. Items without a URI are skipped.
                    data.clipData?.let { c -> for (i in 0 until c.itemCount) c.getItemAt(i).uri?.let { picked += it } }
                    // A single pick comes in data only when clipData gave nothing.
                    if (picked.isEmpty()) data.data?.let { picked += it }
                }
                // An empty list, including a cancelled picker, is sent as null, which the page
                // reads as a cancel.
                deliverFiles(if (picked.isEmpty()) null else picked.toTypedArray())
            }
            REQ_CAMERA -> {
                // Cleared at once so a later result cannot reuse the same row.
                val uri = cameraUri; cameraUri = null
                if (resultCode == RESULT_OK && uri != null) deliverFiles(arrayOf(uri)) else {
                    // A cancelled capture would leave an empty gallery entry, so the pre-inserted
                    // row is removed. A failed delete is ignored.
                    uri?.let { try { contentResolver.delete(it, null, null) } catch (_: Exception) {} }
                    deliverFiles(null)
                }
            }
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An empty result array, which comes when the request is interrupted, counts as denied.
        val granted = grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }
        when (requestCode) {
            REQ_CAMERA_PERMISSION -> if (pendingCamera) {
                pendingCamera = false
                if (granted) launchCamera() else { Toast.makeText(this, Tr("Tidak bisa membuka kamera."), Toast.LENGTH_SHORT).show(); deliverFiles(null) }
            }
            REQ_STORAGE_PERMISSION -> {
                // Taken and cleared before running, so the job runs at most once even if it asks
                // for permission again.
                val job = pendingDownload; pendingDownload = null
                // On denial the download is dropped. The page is not told.
                if (granted) job?.invoke() else Toast.makeText(this, Tr("Izin penyimpanan ditolak, unduhan tidak bisa disimpan ke folder Download."), Toast.LENGTH_LONG).show()
            }
        }
    }

    // ---- downloads ----

    fun sanitizeFileName(name: String): String {
        // Keeps only the last path segment for both separators. For example, "a/b\\c.txt" becomes
        // "c.txt".
        val base = name.substringAfterLast('/').substringAfterLast('\\')
        // Control characters and :*?"<>| become underscores, then outer spaces and dots are
        // trimmed and the name is cut to 120 characters. For example, "b:c?.txt" becomes
        // "b_c_.txt". The result may be empty; callers supply their own fallback.
        return base.replace(Regex("[\\u0000-\\u001f:*?\"<>|]"), "_").trim().trim('.').trim().take(120)
    }

    fun normalizeMime(mime: String?, fileName: String?, url: String?): String {
        // A blank type falls back to the type in a data: URL. For example,
        // "data:image/png;base64,..." gives "image/png;base64".
        val given = mime?.takeIf { it.isNotBlank() } ?: url?.takeIf { it.startsWith("data:", true) }?.substring(5)?.substringBefore(',')
        // Drops parameters and case, so "Text/Plain; charset=utf-8" becomes "text/plain".
        val clean = given?.substringBefore(';')?.trim()?.lowercase(Locale.ROOT).orEmpty()
        // The generic octet-stream type, or any value without a slash, is treated as unknown so
        // the extension can decide.
        if (clean.isNotEmpty() && clean != "application/octet-stream" && clean.contains('/')) return clean
        // Checks the file name first, then the URL path without its query. data: and blob: URLs
        // have no useful extension.
        for (source in listOf(fileName, url?.takeUnless { it.startsWith("data:") || it.startsWith("blob:") }?.substringBefore('?'))) {
            val ext = source?.substringAfterLast('.', "")?.lowercase(Locale.ROOT).orEmpty()
            // Skips a missing extension or one longer than 8 characters, which is probably not an
            // extension.
            if (ext.isEmpty() || ext.length > 8) continue
            // The platform table comes first; the EXTENSIONS map is searched in reverse as a
            // fallback. For example, "a.md" gives text/markdown there if the platform knows no
            // type for md.
            val guessed = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext) ?: EXTENSIONS.entries.firstOrNull { it.value == ext }?.key
            if (guessed != null) return guessed
        }
        return "application/octet-stream"
    }

    fun withExtension(name: String, mime: String): String {
        // A name already counts as having an extension when it ends in a dot segment of 1..8
        // characters without spaces. So "notes.txt" stays as it is, while "v1.2 final" does not
        // count and gets an extension added.
        if (name.substringAfterLast('.', "").let { it.isNotEmpty() && it.length <= 8 && !it.contains(' ') }) return name
        // For example, "report" with application/pdf becomes "report.pdf". With no known
        // extension, the name is returned unchanged.
        val ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mime) ?: EXTENSIONS[mime] ?: return name
        return "$name.$ext"
    }

    /** The saved file's name: from Content-Disposition, else the URL's last segment, else myclone-<time>. */
    fun downloadFileName(url: String, contentDisposition: String?, mime: String?): String {
        // The RFC 5987 form filename*= wins and is percent-decoded. For example,
        // filename*=UTF-8''na%20me.pdf gives "na me.pdf". If decoding fails, the raw value is
        // kept. Otherwise the plain filename= value is used, with its quotes removed.
        val fromHeader = contentDisposition?.let { cd ->
            Regex("filename\\*\\s*=\\s*(?:UTF-8'')?([^;]+)", RegexOption.IGNORE_CASE).find(cd)?.groupValues?.get(1)
                ?.let { try { URLDecoder.decode(it.trim().trim('"'), "UTF-8") } catch (_: Exception) { it } }
                ?: Regex("filename\\s*=\\s*\"?([^\";]+)\"?", RegexOption.IGNORE_CASE).find(cd)?.groupValues?.get(1)
        }
        // Only http(s) URLs have a usable last path segment. data: and blob: URLs fall through to
        // the time-based name.
        val fromUrl = if (url.startsWith("http", true)) Uri.parse(url).lastPathSegment else null
        // The fallback uses the current time in milliseconds, for example myclone-1700000000000,
        // when the header, the URL and sanitizing all leave nothing.
        val name = sanitizeFileName(fromHeader ?: fromUrl ?: "").ifEmpty { "myclone-" + System.currentTimeMillis() }
        val type = normalizeMime(mime, name, url)
        // A blob's type is known once the page has read it; DownloadBridge.finish adds its extension then.
        return if (url.startsWith("blob:", true) && type == "application/octet-stream") name else withExtension(name, type)
    }

    /**
     * Posts to the UI thread, so it is safe to call from the data: download thread.
     */
    fun showDownloadToast(text: String) = runOnUiThread(DispatchRunner(2, this, text))

    /** Publishes a finished temp file as a download (ServerRequestAction kind 2). */
    fun saveTempToDownloads(file: File, mime: String, name: String) = publishDownload(file, withExtension(name, mime), mime)

    /** Copies the file into Download (MediaStore on API 29+, else the public folder), then drops it. */
    fun publishDownload(file: File, name: String, mime: String) {
        // Every path, success or failure, deletes the temp file in finally. A caller must not
        // reuse it afterwards.
        try {
            if (Build.VERSION.SDK_INT >= 29) {
                val values = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, name)
                    put(MediaStore.MediaColumns.MIME_TYPE, mime)
                    put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
                    // IS_PENDING 1 hides the entry from other apps until the copy is complete.
                    put(MediaStore.MediaColumns.IS_PENDING, 1)
                }
                val uri = contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values) ?: throw IllegalStateException("insert")
                (contentResolver.openOutputStream(uri) ?: throw IllegalStateException("open")).use { out -> file.inputStream().use { it.copyTo(out) } }
                // Clearing the flag publishes the finished file. If the copy throws, the entry
                // stays pending.
                contentResolver.update(uri, ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }, null, null)
            } else {
                @Suppress("DEPRECATION")
                val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).apply { mkdirs() }
                var target = File(dir, name)
                var n = 1
                // Avoids overwriting an existing file by adding a counter before the extension.
                // For example, "a.pdf" becomes "a (1).pdf", then "a (2).pdf", and "readme" becomes
                // "readme (1)". The toast still shows the requested name.
                while (target.exists()) target = File(dir, name.substringBeforeLast('.', name) + " ($n)" + name.substring(name.substringBeforeLast('.', name).length)).also { n++ }
                file.inputStream().use { input -> FileOutputStream(target).use { input.copyTo(it) } }
            }
            showDownloadToast(Tr("Tersimpan di folder Download: %s", name))
        } catch (_: Exception) {
            showDownloadToast(Tr("Gagal mengunduh: %s", name))
        } finally {
            file.delete()
        }
    }

    private fun handleDownload(wv: WebView, url: String, userAgent: String?, contentDisposition: String?, mime: String?) {
        // Only needed below API 29. From 29 on, publishDownload writes through MediaStore without
        // the permission.
        if (Build.VERSION.SDK_INT < 29 && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The whole call is retried after the permission is granted, which checks the
            // permission again.
            pendingDownload = { handleDownload(wv, url, userAgent, contentDisposition, mime) }
            requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), REQ_STORAGE_PERMISSION)
            return
        }
        val name = downloadFileName(url, contentDisposition, mime)
        // Computed again from the final name, so an extension added to the name can also settle
        // the type.
        val type = normalizeMime(mime, name, url)
        when {
            url.startsWith("data:", true) -> {
                showDownloadToast(Tr("Mengunduh ke folder Download: %s", name))
                val task = ActionTask(this, url, name, type)
                // Decoding a large data: URL can take a while, so it runs on a background thread.
                // Toasts from there go through showDownloadToast.
                thread { task.invoke() }
            }
            url.startsWith("blob:", true) -> DownloadAction(this, wv, url, name, type).invoke()
            else -> try {
                val request = DownloadManager.Request(Uri.parse(url)).apply {
                    setMimeType(type)
                    // The user agent and this profile's cookies are passed on, so the server sees
                    // the same logged-in session as the page.
                    userAgent?.let { addRequestHeader("User-Agent", it) }
                    CookieManager.getInstance().getCookie(url)?.let { addRequestHeader("Cookie", it) }
                    setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    // The same sanitized name is used in the public Download folder.
                    setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name)
                }
                (getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager).enqueue(request)
                showDownloadToast(Tr("Mengunduh ke folder Download: %s", name))
            } catch (_: Exception) {
                showDownloadToast(Tr("Gagal mengunduh: %s", name))
            }
        }
    }

    companion object {
        /** Int extra, 1..10: which profile to open. */
        const val EXTRA_PROFILE_INDEX = "profile_index"
        /** Boolean extra: clear this profile's Muse login (cookies and storage) instead of opening it. */
        const val EXTRA_LOGOUT = "logout"
        /** System property overriding the start page. */
        const val START_URL_PROPERTY = "multimuse.startUrl"
        const val DEFAULT_START_URL = "https://claude.ai/"
        const val BRIDGE_NAME = "MultimuseDownload"
        /**
         * Five minutes, in milliseconds.
         */
        private const val ENTITLEMENT_CHECK_MS = 5 * 60 * 1000L
        /**
         * The four request codes must stay distinct, because onActivityResult and
         * onRequestPermissionsResult branch on them.
         */
        private const val REQ_FILE = 4101
        private const val REQ_CAMERA = 4102
        private const val REQ_CAMERA_PERMISSION = 4103
        private const val REQ_STORAGE_PERMISSION = 4104
        /**
         * The untranslated keys passed to Tr for the chooser items, one for each MediaSource.
         */
        private val OPTION_LABELS = mapOf(MediaSource.CAMERA to "Kamera", MediaSource.PHOTOS to "Foto", MediaSource.VIDEOS to "Video", MediaSource.FILES to "File")
        /**
         * Fallback table for MIME types the platform map may lack. normalizeMime also searches it
         * in reverse, from extension to type.
         */
        private val EXTENSIONS = mapOf(
            "image/png" to "png", "image/jpeg" to "jpg", "image/gif" to "gif", "image/webp" to "webp", "image/svg+xml" to "svg",
            "application/pdf" to "pdf", "text/plain" to "txt", "text/html" to "html", "text/csv" to "csv", "text/markdown" to "md",
            "application/json" to "json", "application/zip" to "zip", "video/mp4" to "mp4", "audio/mpeg" to "mp3",
            "application/vnd.openxmlformats-officedocument.wordprocessingml.document" to "docx"
        )

        /**
         * The result comes back as JSON text, so "true" or "false" arrive with quotes. Auth paths
         * or a visible email or password field mean logged out.
         */
        private const val LOGIN_CHECK_JS = "(function(){var p=location.pathname||'';" +
            "if(/^\\/(login|logout|signup|magic-link|oauth)/.test(p))return false;" +
            "return !document.querySelector('input[type=email],input[type=password]');})()"

        /**
         * The 196608-byte step is a multiple of 3, so each slice encodes to base64 without padding
         * and the chunks join into one valid stream. Each chunk is read only after the previous
         * one's onload, and the data-URL prefix up to the comma is stripped. The click listener
         * runs in the capture phase and cancels the default action of blob: links, handing them to
         * __mmSaveBlob with the link's download name.
         */
        private const val DOWNLOAD_HOOK_JS = "(function(){if(window.__mmSaveBlob)return;var B=window.$BRIDGE_NAME;if(!B)return;" +
            "window.__mmSaveBlob=function(url,name,type){fetch(url).then(function(r){return r.blob();}).then(function(b){" +
            "var mime=b.type||type||'application/octet-stream';var id=B.begin(name||'',mime);if(!id)return;" +
            "B.start(id,name||'',mime,b.size);var step=196608,off=0;" +
            "function next(){if(off>=b.size){B.finish(id);return;}var fr=new FileReader();" +
            "fr.onload=function(){var s=fr.result;B.chunk(id,s.substring(s.indexOf(',')+1));off+=step;next();};" +
            "fr.onerror=function(){B.fail(id,'read');};fr.readAsDataURL(b.slice(off,off+step));}next();" +
            "}).catch(function(e){B.fail('',String(e));});};" +
            "document.addEventListener('click',function(e){var a=e.target&&e.target.closest?e.target.closest('a[href]'):null;" +
            "if(!a)return;var h=a.href||'';if(h.indexOf('blob:')===0){e.preventDefault();e.stopPropagation();" +
            "window.__mmSaveBlob(h,a.getAttribute('download')||'','');}},true);})();"

        /** The attachment chooser was closed without a pick: the page gets null. */
        @JvmStatic fun onAttachmentChooserCancel(pa: ProfileActivity, dialog: DialogInterface, which: Int?): Any? {
            // Dismissing fires the dialog's dismiss listener again, but fileCallback is cleared
            // right after, so a second cancel does nothing.
            dialog.dismiss()
            pa.deliverFiles(null)
            return Unit
        }

        /** Saves a data: URL (ActionTask kind 3): splits header and payload for decodeAndSaveData. */
        @JvmStatic fun callSaveDataUri(pa: ProfileActivity, dataUrl: String, fileName: String, mime: String): Any? {
            // For example, "data:text/plain,hello%20world" splits into the header
            // "data:text/plain" and the payload "hello%20world". Without a comma, only a failure
            // toast is shown.
            val comma = dataUrl.indexOf(',')
            if (comma < 0) { pa.showDownloadToast(Tr("Gagal mengunduh: %s", fileName)); return Unit }
            return DownloadAction(dataUrl.substring(0, comma), dataUrl.substring(comma + 1), pa, fileName, mime).invoke()
        }

        /** The long-pressed image's menu: item 0 saves the image to Download. */
        @JvmStatic fun onImageMenuItem(pa: ProfileActivity, wv: WebView, imageUrl: String, dialog: DialogInterface, which: Int): Any? {
            dialog.dismiss()
            // Only item 0 exists. With no header or type, the file name and type come from the
            // image URL.
            if (which == 0) pa.handleDownload(wv, imageUrl, wv.settings.userAgentString, null, null)
            return Unit
        }

        @JvmStatic fun showToastIfAlive(pa: ProfileActivity, text: String) {
            // Async callbacks can arrive after the screen is gone, so the toast is skipped then.
            if (!pa.isFinishing && !pa.isDestroyed) Toast.makeText(pa, text, Toast.LENGTH_LONG).show()
        }

        /** One chooser option was picked: opens the camera or a picker for the accepted types. */
        @JvmStatic fun onAttachmentOptionSelected(acceptTypes: List<*>, pa: ProfileActivity, options: List<*>, multiple: Boolean, dialog: DialogInterface, which: Int?): Any? {
            // Set before dismiss, so the dismiss check posted on the handler sees a pick and does
            // not cancel.
            pa.chooserOptionChosen = true
            dialog.dismiss()
            // A null or out-of-range index answers the page with null.
            val option = options.getOrNull(which ?: -1) as? MediaSource ?: run { pa.deliverFiles(null); return Unit }
            if (option == MediaSource.CAMERA) {
                // Without camera permission, the request result later calls launchCamera through
                // the pendingCamera flag.
                if (pa.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) pa.launchCamera()
                else { pa.pendingCamera = true; pa.requestPermissions(arrayOf(Manifest.permission.CAMERA), REQ_CAMERA_PERMISSION) }
                return Unit
            }
            // Extensions become MIME types for the picker. For example, ".pdf" gives
            // application/pdf, and an unknown extension gives application/octet-stream.
            val types = acceptTypes.filterIsInstance<String>().map { if (it.startsWith(".")) pa.normalizeMime(null, it, null) else it }
            val type = when (option) {
                MediaSource.PHOTOS -> "image/*"
                MediaSource.VIDEOS -> "video/*"
                else -> types.singleOrNull() ?: "*/*"
            }
            val intent = Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType(type)
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple)
            if (option == MediaSource.FILES && types.size > 1) intent.putExtra(Intent.EXTRA_MIME_TYPES, types.toTypedArray())
            pa.launchPicker(Intent.createChooser(intent, Tr("Pilih file")))
            return Unit
        }

        @JvmStatic fun onWebViewDownload(pa: ProfileActivity, wv: WebView, url: String, userAgent: String?, contentDisposition: String?, mime: String?, length: Long) =
            pa.handleDownload(wv, url, userAgent, contentDisposition, mime)

        /** A download from a pop-up window; a blob: URL is read inside the pop-up that owns it. */
        @JvmStatic fun onPopupDownload(pa: ProfileActivity, wv: WebView, url: String, userAgent: String?, contentDisposition: String?, mime: String?, length: Long) {
            // The hook is injected into the pop-up, because a blob: URL can be read only by the
            // page that created it.
            pa.injectDownloadHook(wv)
            // Falls back to the pop-up's own user agent when the listener gives none.
            pa.handleDownload(wv, url, userAgent ?: wv.settings.userAgentString, contentDisposition, mime)
        }

        /** Decodes a data: URL payload (base64 or percent-encoded) to a temp file and saves it. */
        @JvmStatic fun decodeAndSaveData(header: String, payload: String, pa: ProfileActivity, fileName: String, mime: String): Any? {
            try {
                // Only a header ending in ";base64" is treated as base64. Otherwise "+" is escaped
                // to %2B first, so URLDecoder keeps a literal plus instead of turning it into a
                // space.
                val bytes = if (header.endsWith(";base64", true)) Base64.decode(payload, Base64.DEFAULT)
                    else URLDecoder.decode(payload.replace("+", "%2B"), "UTF-8").toByteArray()
                val dir = File(pa.cacheDir, "downloads").apply { mkdirs() }
                // Temp files live under cacheDir/downloads with a .part suffix. publishDownload
                // deletes them after copying.
                val temp = File.createTempFile("data-", ".part", dir)
                val out = FileOutputStream(temp)
                val session = BlobSession(temp, fileName, mime, out, bytes.size.toLong())
                // use closes the stream, so the file is complete before it is handed on.
                out.use { it.write(bytes) }
                ServerRequestAction(pa, session, mime).invoke()
            } catch (_: Exception) {
                pa.showDownloadToast(Tr("Gagal mengunduh: %s", fileName))
            }
            return Unit
        }

        /** Has the page read a blob: URL and stream it through DownloadBridge. */
        @JvmStatic fun callDownloadBlob(pa: ProfileActivity, wv: WebView, url: String, fileName: String, mime: String): Any? {
            // JSON quoting makes each value a valid JavaScript string literal, even with quotes or
            // line breaks in it.
            fun q(s: String) = org.json.JSONObject.quote(s)
            // The hook is sent first, so the save works on a page that was never hooked. The &&
            // guard skips the call when the hook bailed out because the bridge is missing.
            wv.evaluateJavascript(DOWNLOAD_HOOK_JS + "window.__mmSaveBlob&&window.__mmSaveBlob(${q(url)},${q(fileName)},${q(mime)});", null)
            return Unit
        }

        /** The login check's result ("true"/"false"), kept as muse_login_<key>_<N> in "profiles". */
        @JvmStatic fun onLoginStateDetected(pa: ProfileActivity, value: String?) {
            // Any other value, such as "null" from a failed script, leaves the stored state
            // unchanged.
            when (value?.trim()?.trim('"')) {
                "true" -> pa.setMuseLoggedIn(true)
                "false" -> pa.setMuseLoggedIn(false)
            }
        }

        @JvmStatic fun onLogoutComplete(pa: ProfileActivity, removed: Boolean?) {
            // Writes the cookie removal to disk, so the logout survives a process kill.
            CookieManager.getInstance().flush()
            pa.setMuseLoggedIn(false)
            showToastIfAlive(pa, Translator.translate("Sudah keluar. Silakan login akun lain."))
            // A destroyed screen has a destroyed WebView, which must not be touched.
            if (pa.isDestroyed) return
            // Clearing the history keeps back navigation from returning to the logged-in pages.
            pa.webView.clearHistory()
            pa.webView.loadUrl(pa.startUrl())
        }

        /** Long press on an image offers "Simpan gambar ke Download". */
        @JvmStatic fun onImageLongPress(wv: WebView, pa: ProfileActivity, v: View): Boolean {
            val hit = wv.hitTestResult
            // Returning false for anything other than an image leaves the long press to the
            // WebView's default handling.
            if (hit.type != WebView.HitTestResult.IMAGE_TYPE && hit.type != WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) return false
            // An image without a usable URL also falls through to the default.
            val url = hit.extra?.takeIf { it.isNotBlank() } ?: return false
            val handler = DialogHandler(pa, wv, url, 1)
            ActionDialog(pa, title = Tr("Gambar"), items = arrayOf(Tr("Simpan gambar ke Download")),
                onItem = { d, w -> handler.invoke(d, w) }, secondary = Tr("Batal")).show()
            // True consumes the long press, so no other long-press action follows.
            return true
        }
    }
}
