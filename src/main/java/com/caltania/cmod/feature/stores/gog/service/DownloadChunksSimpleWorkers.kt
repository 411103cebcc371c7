/*
 * Runs the same shared-cursor worker pool as downloadChunkWorkers, but each entry already carries
 * its chunk ID and URL. Workers therefore call manager.downloadChunk directly and only report
 * progress, with no status text or external progress sink.
 */
package com.caltania.cmod.feature.stores.gog.service

import com.caltania.cmod.feature.stores.steam.data.DownloadInfo
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

/**
 * Simpler variant for [downloadChunksSimple] — chunks are already paired with their URLs,
 * and progress is updated after each chunk that downloads successfully.
 */
internal suspend fun CoroutineScope.downloadChunksSimpleWorkers(
    workers: Int,
    downloadInfo: DownloadInfo,
    nextChunkIndex: AtomicInteger,
    totalChunks: Int,
    chunks: List<Map.Entry<String, String>>,
    manager: GOGDownloadManager,
    chunkCacheDir: File,
    downloadedChunks: AtomicInteger,
): List<Unit> {
    return (1..workers)
        .map {
            async {
                while (true) {
                    if (!downloadInfo.isActive) throw CancellationException("Download cancelled")
                    val chunkIndex = nextChunkIndex.getAndIncrement()
                    if (chunkIndex >= totalChunks) break
                    // Destructures the entry as key = chunk ID, value = URL.
                    val (chunkId, chunkUrl) = chunks[chunkIndex]
                    val result = manager.downloadChunk(chunkId, chunkUrl, chunkCacheDir, downloadInfo)
                    // A failed Result becomes a thrown exception, which ends this worker and makes
                    // awaitAll rethrow; the fallback message covers a failure with no exception
                    // attached.
                    if (result.isFailure) {
                        throw result.exceptionOrNull()
                            ?: Exception("Failed to download chunk $chunkId")
                    }
                    val completed = downloadedChunks.incrementAndGet()
                    // Progress is completed chunks over the total, so 5 of 20 gives 0.25.
                    downloadInfo.setProgress(completed.toFloat() / totalChunks)
                    downloadInfo.emitProgressChange()
                }
            }
        }.awaitAll()
}
