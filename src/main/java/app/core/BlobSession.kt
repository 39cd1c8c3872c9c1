/*
 * One blob download in progress: the temp file its chunks are written to, its name and type, the
 * open stream and the size the page announced; failed marks a bad chunk or write.
 */
package app.core

import java.io.File
import java.io.OutputStream

class BlobSession(
    val tempFile: File,
    val fileName: String,
    val mime: String,
    val outputStream: OutputStream,
    val expectedSize: Long
) {
    @Volatile var failed = false
}
