/*
 * Turns a View click into one call to MainActivity.onPasswordResetClicked, passing the form
 * fields, status view, dialog host, activity, handler and three Ref holders captured at
 * construction, with the clicked view last.
 */
package app.core

import android.os.Handler
import android.view.View
import android.widget.EditText
import android.widget.TextView
import id.alley.multimuse.MainActivity
import kotlin.jvm.internal.Ref

class ButtonClickListener(private val handler: Handler, private val usernameField: EditText, private val passwordField: EditText, private val phoneField: EditText, private val statusView: TextView, private val activity: MainActivity, private val dialogHost: ActionDialog, private val profileRef: Ref.ObjectRef<*>, private val accountRef: Ref.ObjectRef<*>, private val tokenRef: Ref.ObjectRef<*>) : View.OnClickListener {
    override fun onClick(view: View) {
        // The Ref holders are passed as the same objects, so the callee sees the values the
        // creator stores in them and can change them.
        MainActivity.onPasswordResetClicked(usernameField, passwordField, phoneField, statusView, profileRef, accountRef, dialogHost, activity, tokenRef, handler, view)
    }
}
