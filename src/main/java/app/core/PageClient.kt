/*
 * Handles page events for a WebView, and the mode decides what happens. After each page loads,
 * mode 0 only injects the download hook; every other mode also hides the progress bar, flushes
 * cookies and checks for a login. Only mode 1 shows toasts for load errors and hands links that
 * are not http or https to other apps.
 */
package app.core

import android.content.Intent
import android.webkit.CookieManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import id.alley.multimuse.ProfileActivity
import java.util.Locale

class PageClient(private val activity: ProfileActivity, private val mode: Int) : WebViewClient() {
    override fun onPageFinished(view: WebView, url: String?) { when (mode) { 0 -> activity.injectDownloadHook(view) else -> { activity.progressBar.visibility = android.view.View.GONE; CookieManager.getInstance().flush(); activity.injectDownloadHook(view); activity.detectClaudeLogin(view, url) } } }
    /**
     * In mode 1, errors for subresources are dropped without calling super; only main-frame
     * failures show a toast.
     */
    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) { if (mode == 1 && request.isForMainFrame) Toast.makeText(activity, Tr("Gagal memuat halaman: %s. Cek koneksi/VPN lalu ketuk ↻.", error.description), Toast.LENGTH_LONG).show() else if (mode != 1) super.onReceivedError(view, request, error) }
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        if (mode != 1) return super.shouldOverrideUrlLoading(view, request)
        val uri = request.url
        val scheme = uri.scheme?.lowercase(Locale.ROOT)
        // A URL with no scheme also counts as external. Returning true stops the WebView from
        // loading it, even when no app could open it.
        val external = scheme != "http" && scheme != "https"
        // intent: URL dari halaman web dibatasi ke aktivitas yang dapat dibuka dari browser.
        if (external) try { activity.startActivity(if (scheme == "intent") Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME).apply { addCategory(Intent.CATEGORY_BROWSABLE); component = null; selector = null } else Intent(Intent.ACTION_VIEW, uri)) } catch (_: Exception) {}
        return external
    }
}
