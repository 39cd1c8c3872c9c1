/*
 * Click handler that dismisses the dialog, whichever button was pressed.
 */
package app.core

import android.content.DialogInterface

class DismissDialogAction : (DialogInterface, Int) -> Unit {
    override fun invoke(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
