/*
 * Drains the downloaded-chunk channel until it is closed, writing each chunk into the install
 * directory and tracking progress. For each chunk it checks for cancellation, applies the chunk
 * unless its GUID is already in completedChunks, records the GUID in the resume file and the set,
 * deletes the temporary file, then increments the shared counter and reports progress.
 */
package com.caltania.cmod.feature.stores.epic.service

import com.caltania.cmod.feature.stores.steam.data.DownloadInfo
import java.io.File
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.channels.Channel
import timber.log.Timber

internal suspend fun EpicDownloadManager.applyDownloadedChunks(
    downloadedChunks: Channel<EpicDownloadManager.DownloadedChunk>,
    downloadInfo: DownloadInfo,
    completedChunks: MutableSet<String>,
    chunkTargets: Map<String, List<EpicDownloadManager.ChunkWriteTarget>>,
    installDir: File,
    resumeStateFile: File,
    installedChunks: Ref.IntRef,
    onBatchInstalled: (Int, Int) -> Unit,
    totalChunks: Int,
) {
    for (downloadedChunk in downloadedChunks) {
        // Cancellation is checked before each chunk, so at most the current chunk is written after
        // a cancel.
        if (!downloadInfo.isActive || downloadInfo.isCancelling) {
            throw CancellationException("Download cancelled")
        }
        val chunk = downloadedChunk.chunk
        val chunkFile = downloadedChunk.chunkFile
        // Chunks already marked complete are not rewritten, but their temp file is still deleted
        // and they still count toward progress.
        if (!completedChunks.contains(chunk.guidStr)) {
            val applyResult =
                applyChunkToFiles(
                    chunk,
                    chunkFile,
                    chunkTargets[chunk.guidStr] ?: emptyList(),
                    installDir,
                )
            if (applyResult.isFailure) {
                throw applyResult.exceptionOrNull()
                    ?: Exception("Failed to apply chunk ${chunk.guidStr}")
            }

            // The GUID is persisted only after a successful apply, so a resumed run retries any
            // chunk whose write failed.
            appendCompletedChunkGuid(resumeStateFile, chunk.guidStr)
            completedChunks.add(chunk.guidStr)
        }

        if (!chunkFile.delete()) {
            Timber.tag("Epic").w("Failed to delete temporary chunk ${chunkFile.absolutePath}")
        }

        // Ref.IntRef lets the caller read the updated count after this function returns.
        installedChunks.element++
        onBatchInstalled(installedChunks.element, totalChunks)
        syncCoordinatorProgress(downloadInfo)
    }
}
