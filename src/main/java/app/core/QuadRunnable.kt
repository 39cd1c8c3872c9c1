/*
 * Runs a four-argument callback, reading each Ref's element only when run() is called, so writes
 * to the refs made before then are seen.
 */
package app.core

import kotlin.jvm.internal.Ref

/** Jalankan callback 4-argumen dengan nilai terkini dari tiap Ref. */
class QuadRunnable(
    val action: (Any?, Any?, Any?, Any?) -> Unit,
    val arg1: Ref.ObjectRef<Any?>,
    val arg2: Ref.ObjectRef<Any?>,
    val arg3: Ref.ObjectRef<Any?>,
    val arg4: Ref.ObjectRef<Any?>
) : Runnable {
    override fun run() = action(arg1.element, arg2.element, arg3.element, arg4.element)
}
