/*
 * Dialog click function in which kind picks the action. Kind 0 casts first and second to an
 * EditText and a MainActivity and passes them to onVerifyPhoneConfirmed. Any other kind runs the
 * controller's onConnect with the config's id.
 */
package app.core

import android.content.DialogInterface
import android.widget.EditText
import id.alley.multimuse.MainActivity

class DialogCallback(
    private val kind: Int,
    private val first: Any?,
    private val second: Any?,
) : Function2<DialogInterface?, Int?, Any?> {
    override fun invoke(dialog: DialogInterface?, which: Int?): Any? {
        return when (kind) {
            // A null dialog or which fails its cast here and throws.
            0 -> MainActivity.onVerifyPhoneConfirmed(first as EditText, second as MainActivity, dialog as DialogInterface, which as Int)
            else -> {
                (first as VpnListController).onConnect.invoke((second as VpnConfig).id)
                Unit
            }
        }
    }
}
