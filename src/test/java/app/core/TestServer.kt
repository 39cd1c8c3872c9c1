/*
 * Test helper: runs the account-server stand-in (stubs/AccountServer.java, default package, so
 * reached by reflection) in this JVM once, points AccountApi at it, and keeps a copy of the
 * console so tests can read the OTP it prints in place of the Telegram message.
 */
package app.core

import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.io.PrintStream

object TestServer {
    private val console = ByteArrayOutputStream()
    private val url: String by lazy {
        val original = System.out
        System.setOut(PrintStream(object : OutputStream() {
            override fun write(b: Int) { original.write(b); synchronized(console) { console.write(b) } }
        }, true))
        val server = Class.forName("AccountServer").getMethod("start", Int::class.java).invoke(null, 0)
        val address = (server as com.sun.net.httpserver.HttpServer).address
        "http://127.0.0.1:${address.port}"
    }

    fun start(): String = url.also { System.setProperty("multimuse.server", it) }

    fun lastOtp(username: String): String? = synchronized(console) { console.toString() }
        .lines().lastOrNull { it.startsWith("OTP for $username:") }?.substringAfter(':')?.trim()
}
