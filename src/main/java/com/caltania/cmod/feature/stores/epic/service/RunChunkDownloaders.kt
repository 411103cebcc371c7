/*
 * Worker loop that claims pending chunks by index, downloads each one with retries and hands the
 * file to the apply side through the channel. Several workers can share nextIndex, so each chunk
 * is claimed only once.
 */
package com.caltania.cmod.feature.stores.epic.service

import com.caltania.cmod.feature.stores.epic.service.manifest.ChunkInfo
import com.caltania.cmod.feature.stores.steam.data.DownloadInfo
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.channels.Channel

internal suspend fun EpicDownloadManager.runChunkDownloaders(
    downloadInfo: DownloadInfo,
    nextIndex: AtomicInteger,
    pendingChunks: List<ChunkInfo>,
    chunkCacheDir: File,
    chunkDir: String,
    cdnUrls: List<EpicManager.CdnUrl>,
    downloadedChunks: Channel<EpicDownloadManager.DownloadedChunk>,
) {
    while (downloadInfo.isActive && !downloadInfo.isCancelling) {
        // getAndIncrement gives each caller a distinct index; for example, two workers racing at 3
        // get 3 and 4.
        val index = nextIndex.getAndIncrement()
        // Running out of chunks is the only normal exit; every other path throws.
        if (index >= pendingChunks.size) {
            return
        }
        val chunk = pendingChunks[index]
        val downloadResult =
            downloadChunkWithRetry(
                chunk,
                chunkCacheDir,
                chunkDir,
                cdnUrls,
                downloadInfo,
            )
        if (downloadResult.isFailure) {
            throw downloadResult.exceptionOrNull()
                ?: Exception("Failed to download chunk ${chunk.guidStr}")
        }
        // send suspends while the channel has no room, which holds downloads back until the apply
        // side catches up.
        downloadedChunks.send(
            EpicDownloadManager.DownloadedChunk(chunk, downloadResult.getOrThrow()),
        )
    }
    throw CancellationException("Download cancelled")
}
