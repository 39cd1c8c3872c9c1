/*
 * Handles browser-chrome events for a WebView, and the mode decides what happens. Mode 1 drives
 * the progress bar and opens pop-up windows in a dialog; mode 0 stops a window the page asks to
 * close. Every mode passes file choosing to the activity's attachment chooser.
 */
package app.core

import android.os.Message
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebChromeClient.FileChooserParams
import android.webkit.WebView
import android.net.Uri
import id.alley.multimuse.ProfileActivity

class ChromeClient(private val activity: ProfileActivity, private val mode: Int) : WebChromeClient() {
    /**
     * The bar is visible only for progress from 1 to 99, so 0 and 100 both hide it.
     */
    override fun onProgressChanged(view: WebView, progress: Int) { if (mode == 1) { activity.progressBar.progress = progress; activity.progressBar.visibility = if (progress in 1..99) android.view.View.VISIBLE else android.view.View.GONE } else super.onProgressChanged(view, progress) }
    override fun onCloseWindow(window: WebView) { when (mode) { 0 -> window.stopLoading() else -> super.onCloseWindow(window) } }
    override fun onShowFileChooser(webView: WebView, filePathCallback: ValueCallback<Array<Uri>>, fileChooserParams: FileChooserParams): Boolean { return activity.showAttachmentChooser(filePathCallback, fileChooserParams) }
    /**
     * In mode 1, a new WebView is set up and shown inside a dialog with a close button; dismissing
     * that dialog destroys the pop-up and reloads the main page. Handing the WebView to the
     * transport and sending the message loads the new window into it, and returning true claims
     * the window.
     */
    override fun onCreateWindow(view: WebView, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message): Boolean { if (mode != 1) return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg); val popup = WebView(activity); activity.configurePopup(popup); ActionDialog(activity, webView = popup, primary = Translator.translate("Tutup"), onPrimary = DismissDialogAction()).apply { setOnDismissListener(ReloadOnDismissListener(activity, popup)); show() }; (resultMsg.obj as WebView.WebViewTransport).webView = popup; resultMsg.sendToTarget(); return true }
}
