/*
 * On dismissal, stops and destroys the given pop-up WebView, writes cookies to storage, then
 * reloads the activity's main WebView.
 */
package app.core

import android.content.DialogInterface
import android.webkit.CookieManager
import android.webkit.WebView
import id.alley.multimuse.ProfileActivity

class ReloadOnDismissListener(private val activity: ProfileActivity, private val webView: WebView) :
    DialogInterface.OnDismissListener {
    override fun onDismiss(dialogInterface: DialogInterface?) {
        webView.stopLoading()
        webView.destroy()
        CookieManager.getInstance().flush()
        activity.webView.reload()
    }
}
