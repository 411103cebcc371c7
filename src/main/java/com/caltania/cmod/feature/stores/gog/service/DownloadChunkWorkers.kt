/*
 * Runs a pool of coroutines that share one atomic cursor over the chunk list, so each chunk index
 * is handed to at most one worker. Each worker passes its chunk ID, with the shared URL map, mutex
 * and secure-link context, to downloadOneChunk. It then bumps a separate completion counter and
 * publishes progress, and the call returns only after awaitAll joins every worker.
 */
package com.caltania.cmod.feature.stores.gog.service

import com.caltania.cmod.feature.stores.steam.data.DownloadInfo
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.sync.Mutex
import timber.log.Timber

/**
 * Spawns [workers] coroutines that pull chunk MD5s from [nextChunkIndex] (a shared counter)
 * and download them one-at-a-time. Returns once every worker has finished — i.e. once
 * [nextChunkIndex] has consumed [totalChunks] entries. Honors [downloadInfo]'s
 * cancellation state and emits progress events after each chunk completes.
 */
internal suspend fun CoroutineScope.downloadChunkWorkers(
    workers: Int,
    downloadInfo: DownloadInfo,
    nextChunkIndex: AtomicInteger,
    totalChunks: Int,
    chunks: List<String>,
    downloadedChunks: AtomicInteger,
    progressSink: ((Long, Long) -> Unit)?,
    currentChunkUrlMap: AtomicReference<Map<String, String>>,
    manager: GOGDownloadManager,
    chunkCacheDir: File,
    refreshMutex: Mutex,
    chunkToProductMap: Map<String, String>,
    secureLinkContext: GOGDownloadManager.SecureLinkContext,
    chunkHashes: List<String>,
): List<Unit> {
    // With workers at zero or below the range is empty, so no chunk is downloaded and an empty
    // list returns at once.
    return (1..workers)
        .map {
            async {
                while (true) {
                    // Checked before claiming an index, so a cancelled download stops taking new
                    // chunks; the exception propagates out of awaitAll.
                    if (!downloadInfo.isActive) throw CancellationException("Download cancelled")
                    val chunkIndex = nextChunkIndex.getAndIncrement()
                    // Every worker moves the cursor once more on exit, so it ends at totalChunks
                    // plus workers; indexes past the end only break the loop.
                    if (chunkIndex >= totalChunks) break
                    val chunkId = chunks[chunkIndex]
                    downloadOneChunk(
                        currentChunkUrlMap = currentChunkUrlMap,
                        manager = manager,
                        chunkCacheDir = chunkCacheDir,
                        downloadInfo = downloadInfo,
                        refreshMutex = refreshMutex,
                        chunkToProductMap = chunkToProductMap,
                        secureLinkContext = secureLinkContext,
                        chunkHashes = chunkHashes,
                        chunkId = chunkId,
                    )

                    // Completion is counted apart from the cursor because chunks finish out of
                    // order.
                    val completed = downloadedChunks.incrementAndGet()
                    // For example, 3 of 12 chunks gives 0.25, which the log line below shows as
                    // 25%.
                    val progress = completed.toFloat() / totalChunks
                    downloadInfo.setProgress(progress)
                    downloadInfo.updateStatusMessage("Downloading chunks ($completed/$totalChunks)")
                    downloadInfo.emitProgressChange()
                    progressSink?.invoke(downloadInfo.bytesDownloaded, downloadInfo.totalExpectedBytes)
                    Timber.tag("GOG").d("Progress: ${(progress * 100).toInt()}% ($completed/$totalChunks chunks)")
                }
            }
        }.awaitAll()
}
