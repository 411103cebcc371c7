/*
 * Fetches a URL with a GET through the shared httpClient and returns the whole body as bytes in a
 * Result. A non-success status, a missing body or any thrown exception becomes a failure, while an
 * empty body still succeeds with a warning.
 */
package com.caltania.cmod.feature.stores.epic.service

import okhttp3.Request
import timber.log.Timber

/** download file from URL */
internal fun downloadFile(url: String): Result<ByteArray> {
    return try {
        val request =
            Request.Builder()
                .url(url)
                .get()
                .build()

        // The use block closes the response even when the status check returns early.
        httpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                return Result.failure(Exception("Download failed: ${response.code}"))
            }

            val bytes = response.body?.bytes()
            if (bytes != null) {
                // Warn when the download carried no data
                if (bytes.isEmpty()) {
                    Timber.tag("Epic").w("[Cloud Saves] Downloaded file is empty (0 bytes)")
                }
                Result.success(bytes)
            } else {
                Result.failure(Exception("Empty response"))
            }
        }
    } catch (e: Exception) {
        Timber.tag("Epic").e(e, "Failed to download file")
        Result.failure(e)
    }
}
