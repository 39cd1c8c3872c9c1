/*
 * Four-argument function that forwards its captured dialog, host, username, phone, status view,
 * three refs and handler to MainActivity.onResetRequestResult. It adds the two strings and two
 * nullable ints it is called with and returns that call's result unchanged.
 */
package app.core

import android.os.Handler
import android.widget.TextView
import id.alley.multimuse.MainActivity
import kotlin.jvm.internal.Ref

class ResetRequestCallback(
    private val dialog: ActionDialog,
    private val host: MainActivity,
    private val username: String,
    private val phone: String,
    private val statusView: TextView,
    private val firstRef: Ref.ObjectRef<*>,
    private val secondRef: Ref.ObjectRef<*>,
    private val thirdRef: Ref.ObjectRef<*>,
    private val handler: Handler,
) : Function4<String?, String?, Int?, Int?, Any?> {
    /**
     * The call arguments follow every captured value, in the order first, second, third, fourth.
     */
    override fun invoke(first: String?, second: String?, third: Int?, fourth: Int?): Any? =
        MainActivity.onResetRequestResult(
            dialog,
            host,
            username,
            phone,
            statusView,
            firstRef,
            secondRef,
            thirdRef,
            handler,
            first,
            second,
            third,
            fourth,
        )
}
