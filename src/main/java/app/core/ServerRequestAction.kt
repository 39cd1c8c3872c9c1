/*
 * Runs one of three deferred jobs as a Function0, reading its three untyped slots according to the
 * action code. Each construction must therefore put the right types in the right slots, or invoke
 * fails with a cast error.
 */
package app.core

import android.os.Handler
import android.os.Looper
import id.alley.multimuse.MainActivity
import id.alley.multimuse.ProfileActivity
import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function1
import kotlin.jvm.functions.Function4
import org.json.JSONObject

// action 0: POST to the server and report the result on the main thread;
// action 1: MainActivity task; action 2: save a temp file to Downloads.
class ServerRequestAction(
    private val first: Any?,
    private val second: Any?,
    private val third: Any?,
    private val action: Int
) : Function0<Any?> {

    /**
     * Puts the MIME type in the first slot, the activity in the second and the session in the
     * third, with action 2.
     */
    constructor(activity: ProfileActivity, session: BlobSession, mime: String) : this(mime, activity, session, 2)

    @Suppress("UNCHECKED_CAST")
    override fun invoke(): Any? = when (action) {
        0 -> {
            val url = first as String
            val body = second as JSONObject
            val callback = third as Function4<String?, String?, Int?, Int?, Any?>
            var status: String? = null
            var error: String? = null
            var retryAfter: Int? = null
            var resendsLeft: Int? = null
            try {
                // The request runs on whatever thread calls invoke; only the callback is moved to
                // the main thread.
                val response = AccountApi.sendRequest("POST", url, null, body)
                val json = response.json
                status = json?.optString("status")?.takeIf { it.isNotBlank() }
                // The first of the two keys with a positive value wins; zero or a missing key
                // leaves retryAfter null.
                retryAfter = listOf("retry_after_seconds", "resend_after_seconds").firstNotNullOfOrNull { key ->
                    json?.optInt(key, 0)?.takeIf { it > 0 }
                }
                // Unlike retryAfter, zero is kept here; only a missing or JSON null field leaves
                // it null.
                resendsLeft = json?.takeIf { it.has("resends_left") && !it.isNull("resends_left") }
                    ?.optInt("resends_left")
                // A missing or blank status means failure: the server's error text is used if
                // present, else a message with the HTTP code.
                if (status == null) {
                    error = json?.optString("error")?.takeIf { it.isNotBlank() }
                        ?: Tr("Server bermasalah (kode %d). Coba lagi nanti.", response.status)
                }
            } catch (e: Exception) {
                error = Translator.translate("Tidak bisa menghubungi server. Cek koneksi internet kamu.")
            }
            // The callback is posted exactly once, on success or failure, with whichever fields
            // were filled.
            Handler(Looper.getMainLooper()).post { callback(status, error, retryAfter, resendsLeft) }
            Unit
        }
        1 -> MainActivity.runDeferred(first as Function0<Any?>, second as Function1<Any?, Any?>, third as MainActivity)
        else -> {
            val activity = second as ProfileActivity
            val session = third as BlobSession
            activity.saveTempToDownloads(session.tempFile, first as String, session.fileName)
            Unit
        }
    }
}
