/*
 * Adapts a four-argument callback into MainActivity.onPasswordResetConfirm, putting the captured
 * refs, title, views and handler first; p1 and p2 must be Strings and p3 and p4 Int or null, or
 * the casts throw.
 */
package app.core

import android.os.Handler
import android.widget.EditText
import android.widget.TextView
import id.alley.multimuse.MainActivity
import kotlin.jvm.internal.Ref

class ResultCallback(private val ownerRef: Ref.ObjectRef<*>, private val listRef: Ref.ObjectRef<*>, private val titleText: String, private val statusView: TextView, private val input: EditText, private val tokenRef: Ref.ObjectRef<*>, private val handler: Handler) : Function4<Any?, Any?, Any?, Any?, Any?> {
    override fun invoke(p1: Any?, p2: Any?, p3: Any?, p4: Any?): Any? = MainActivity.onPasswordResetConfirm(ownerRef, listRef, titleText, statusView, input, tokenRef, handler, p1 as String, p2 as String, p3 as Int?, p4 as Int?)
}
