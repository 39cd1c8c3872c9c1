/*
 * Lets a web page stream a download into the app as Base64 chunks written to a cache file, then
 * checks that file and hands it to the activity to publish. start opens a session under an id,
 * chunk appends to it, and finish or fail removes it. All three touch the activity's blobSessions
 * map only while holding a lock on it.
 */
package app.core

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.util.Base64
import android.webkit.JavascriptInterface
import id.alley.multimuse.ProfileActivity
import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import kotlin.concurrent.thread

class DownloadBridge(private val activity: ProfileActivity) {
    @JavascriptInterface fun begin(fileName: String, mime: String): String {
        // Pada Android lama (<10) penulisan ke folder Download membutuhkan runtime permission;
        // bila belum diizinkan kembalikan string kosong.
        if (Build.VERSION.SDK_INT < 29 && activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) return ""
        // The toast shows the name that downloadFileName derives from the sanitized name, wrapped
        // in a made-up Content-Disposition header, and from the normalized mime.
        activity.showDownloadToast(Tr("Mengunduh ke folder Download: %s", activity.downloadFileName("", "attachment; filename=\"" + activity.sanitizeFileName(fileName) + "\"", activity.normalizeMime(mime, fileName, null))))
        return UUID.randomUUID().toString()
    }
    /**
     * The canonical-parent check drops ids that resolve outside the downloads folder; for example,
     * "../x" resolves to the cache folder itself. Any exception leaves no session stored, so later
     * chunks for that id are ignored and finish reports a failure.
     */
    @JavascriptInterface fun start(id: String, fileName: String, mime: String, expectedSize: Long) { synchronized(activity.blobSessions) { try { val directory = File(activity.cacheDir, "downloads").apply { mkdirs() }; val target = File(directory, "$id.part"); if (target.canonicalFile.parentFile != directory.canonicalFile) return; activity.blobSessions[id] = BlobSession(target, activity.sanitizeFileName(fileName).ifEmpty { "myclone-" + System.currentTimeMillis() }, activity.normalizeMime(mime, fileName, null), FileOutputStream(target), expectedSize) } catch (_: Exception) {} } }
    /**
     * Chunks for unknown ids are ignored. A bad Base64 string or a write error only marks the
     * session failed, and finish reports that.
     */
    @JavascriptInterface fun chunk(id: String, base64: String) { synchronized(activity.blobSessions) { activity.blobSessions[id]?.let { try { it.outputStream.write(Base64.decode(base64, Base64.DEFAULT)) } catch (_: Exception) { it.failed = true } } } }
    @JavascriptInterface fun fail(id: String, reason: String?) { val session = synchronized(activity.blobSessions) { activity.blobSessions.remove(id) }; try { session?.outputStream?.close() } catch (_: Exception) {}; session?.tempFile?.delete(); activity.showDownloadToast(session?.let { Tr("Gagal mengunduh: %s", it.fileName) } ?: Translator.translate("Gagal mengunduh file.")) }
    @JavascriptInterface fun finish(id: String) {
        val s = synchronized(activity.blobSessions) { activity.blobSessions.remove(id) } ?: return activity.showDownloadToast(Translator.translate("Gagal mengunduh file."))
        try { s.outputStream.close() } catch (_: Exception) { s.failed = true }
        // Example: with expectedSize 1000 and 999 bytes written, the download fails. With
        // expectedSize 0 the size check is skipped, but an empty file still fails.
        val complete = !(s.expectedSize > 0 && s.tempFile.length() != s.expectedSize) && !s.failed && s.tempFile.exists() && s.tempFile.length() != 0L
        // Publishing runs on its own thread, and the temp file is kept for it.
        if (complete) { val finalName = activity.withExtension(s.fileName, s.mime); thread { activity.publishDownload(s.tempFile, finalName, s.mime) } } else { s.tempFile.delete(); activity.showDownloadToast(Tr("Gagal mengunduh: %s", s.fileName)) }
    }
}
