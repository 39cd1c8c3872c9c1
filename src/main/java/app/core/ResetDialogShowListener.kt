/*
 * When the dialog is shown, this listener passes its captured inputs, message view, refs, handler,
 * host and dialog, along with the shown DialogInterface, to MainActivity.onResetDialogShown.
 */
package app.core

import android.content.DialogInterface
import android.os.Handler
import android.widget.EditText
import android.widget.TextView
import id.alley.multimuse.MainActivity
import kotlin.jvm.internal.Ref

class ResetDialogShowListener(
    private val handler: Handler,
    private val nameInput: EditText,
    private val secondInput: EditText,
    private val thirdInput: EditText,
    private val messageView: TextView,
    private val host: MainActivity,
    private val dialog: ActionDialog,
    private val firstRef: Ref.ObjectRef<*>,
    private val secondRef: Ref.ObjectRef<*>,
    private val thirdRef: Ref.ObjectRef<*>,
) : DialogInterface.OnShowListener {
    override fun onShow(dialogInterface: DialogInterface?) {
        // The argument order differs from the constructor's: firstRef and secondRef come before
        // host, and thirdRef and handler come after it.
        MainActivity.onResetDialogShown(dialog, nameInput, secondInput, thirdInput, messageView, firstRef, secondRef, host, thirdRef, handler, dialogInterface)
    }
}
