package com.caltania.cmod.runtime.content

import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/** Plain HTTP(S) downloads of the remote catalogue and its packages. */
object Downloader {
    private const val TIMEOUT_MS = 30_000

    private fun open(url: String, method: String = "GET"): HttpURLConnection =
        (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = TIMEOUT_MS
            readTimeout = TIMEOUT_MS
            instanceFollowRedirects = true
        }

    /** The body of [url] as UTF-8 text; throws IOException on a failed request. */
    fun downloadString(url: String): String {
        val connection = open(url)
        try {
            if (connection.responseCode !in 200..299) throw IOException("HTTP ${connection.responseCode} for $url")
            return connection.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Downloads [url] into [file] with the app's own downloader, telling [onProgress] the bytes
     * written so far and the total (0 or less when the server gives none). The file is written
     * under a temporary name and takes its own name only when complete. False on any failure.
     */
    fun downloadFileWinNativeFirst(url: String, file: File, onProgress: (Long, Long) -> Unit): Boolean {
        val part = File(file.path + ".part")
        var connection: HttpURLConnection? = null
        return try {
            connection = open(url)
            if (connection.responseCode !in 200..299) return false
            val total = connection.contentLengthLong
            file.parentFile?.mkdirs()
            var done = 0L
            connection.inputStream.use { input ->
                part.outputStream().use { output ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        val n = input.read(buffer)
                        if (n < 0) break
                        output.write(buffer, 0, n)
                        done += n
                        onProgress(done, total)
                    }
                }
            }
            file.delete()
            part.renameTo(file)
        } catch (e: IOException) {
            part.delete()
            false
        } finally {
            connection?.disconnect()
        }
    }

    /** The size [url] announces in a HEAD request, or -1 when it gives none. */
    fun fetchContentLength(url: String): Long {
        val connection = open(url, "HEAD")
        try {
            if (connection.responseCode !in 200..299) return -1L
            return connection.contentLengthLong
        } finally {
            connection.disconnect()
        }
    }
}
