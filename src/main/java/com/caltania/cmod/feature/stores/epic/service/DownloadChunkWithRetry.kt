/*
 * Fetches one chunk into the cache directory through downloadChunk, making up to five attempts in
 * total. Cancellation, whether checked before an attempt or reported by a failed one, ends the
 * retries at once; otherwise the last error is logged and returned.
 */
package com.caltania.cmod.feature.stores.epic.service

import com.caltania.cmod.feature.stores.epic.service.manifest.ChunkInfo
import com.caltania.cmod.feature.stores.steam.data.DownloadInfo
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import timber.log.Timber

/**
 * Downloads a chunk with exponential backoff retry logic.
 */
internal suspend fun EpicDownloadManager.downloadChunkWithRetry(
    chunk: ChunkInfo,
    chunkCacheDir: File,
    chunkDir: String,
    cdnUrls: List<EpicManager.CdnUrl>,
    downloadInfo: DownloadInfo,
): Result<File> {
    var lastException: Exception? = null

    // attempt runs from 0 to 4, and returning from inside repeat exits the whole function.
    repeat(5) { attempt ->
        // Check if cancelled
        if (!downloadInfo.isActive || downloadInfo.isCancelling) {
            return Result.failure(CancellationException("Download cancelled"))
        }

        val result = downloadChunk(chunkCacheDir, chunk, downloadInfo, chunkDir, cdnUrls)

        if (result.isSuccess) {
            if (attempt > 0) {
                Timber.tag("Epic").i("Chunk ${chunk.guidStr} downloaded successfully after ${attempt + 1} attempts")
            }
            return result
        }

        // If a failure carries a Throwable that is not an Exception, lastException becomes null,
        // so a failure of that kind on the last attempt falls back to the generic message below.
        lastException = result.exceptionOrNull() as? Exception
        if (lastException is CancellationException) {
            return Result.failure(lastException)
        }

        // No wait follows the fifth attempt, so a chunk that always fails spends 15 s in delays
        // before giving up.
        if (attempt < 4) {
            val delayMs = 1000L * (1 shl attempt) // 1s, 2s, 4s, 8s
            Timber.tag("Epic").w(
                "Chunk ${chunk.guidStr} download failed (attempt ${attempt + 1}/5): " +
                    "${lastException?.message}. Retrying in ${delayMs}ms...",
            )
            delay(delayMs)
        }
    }

    Timber.tag("Epic").e(lastException, "Failed to download chunk ${chunk.guidStr} after 5 attempts")
    return Result.failure(lastException ?: Exception("Failed to download chunk ${chunk.guidStr}"))
}
