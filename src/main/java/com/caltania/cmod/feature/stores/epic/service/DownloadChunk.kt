/*
 * Fetches one chunk into chunkCacheDir and leaves its decompressed form under the bare guidStr
 * name, trying CDN URLs in the order orderedCdnUrlsForChunk gives until one succeeds. An existing
 * decompressed file of the right length that passes verifyChunkHashFile is reused without any
 * network access. Each attempt streams into a .tmp file, passes it to
 * decompressStreamingChunkToFile, and then renames the result into place, so a failed attempt
 * leaves no partial file under the final name. Progress on downloadInfo is credited as bytes
 * arrive and taken back when an attempt fails.
 */
package com.caltania.cmod.feature.stores.epic.service

import com.caltania.cmod.feature.stores.epic.service.manifest.ChunkInfo
import com.caltania.cmod.feature.stores.steam.data.DownloadInfo
import java.io.File
import java.util.concurrent.CancellationException
import okhttp3.Request
import timber.log.Timber

suspend fun EpicDownloadManager.downloadChunk(
    chunkCacheDir: File,
    chunk: ChunkInfo,
    downloadInfo: DownloadInfo,
    chunkDir: String,
    cdnUrls: List<EpicManager.CdnUrl>,
): Result<File> {
    val tag = "Epic"
    return try {
        val chunkFile = File(chunkCacheDir, "${chunk.guidStr}.chunk")
        val decompressedFile = File(chunkCacheDir, chunk.guidStr)
        // The length must equal chunk.windowSize, the same size that
        // decompressStreamingChunkToFile is given for its output.
        if (decompressedFile.exists() && decompressedFile.length() == chunk.windowSize) {
            if (verifyChunkHashFile(decompressedFile, chunk.shaHash)) {
                Timber.tag(tag).d("Chunk ${chunk.guidStr} already exists and verified, skipping")
                // A reused chunk still credits chunk.fileSize to progress, as a completed download
                // would.
                downloadInfo.updateBytesDownloaded(chunk.fileSize)
                return Result.success(decompressedFile)
            }
            Timber.tag(tag).w("Chunk ${chunk.guidStr} exists but failed verification, re-downloading")
            decompressedFile.delete()
        }

        val chunkPath = chunk.getPath(chunkDir)

        // Try downloading from each CDN URL in turn until one succeeds
        var lastException: Exception? = null
        val orderedCdnUrls = orderedCdnUrlsForChunk(chunk, cdnUrls)
        for ((cdnIndex, cdnUrl) in orderedCdnUrls.withIndex()) {
            try {
                // Checked before each CDN attempt. The thrown cancellation bypasses the per-URL
                // retry and reaches the outer catch, which returns it as a failure.
                if (!downloadInfo.isActive || downloadInfo.isCancelling) {
                    throw CancellationException("Download cancelled")
                }

                val chunkUrl = buildChunkDownloadUrl(cdnUrl, chunkPath)

                val request =
                    Request
                        .Builder()
                        .url(chunkUrl)
                        .header("User-Agent", "UELauncher/11.0.1-14907503+++Portal+Release-Live Windows/10.0.19041.1.256.64bit")
                        .build()

                okHttpClient.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) {
                        lastException = Exception("HTTP ${response.code} downloading chunk from ${cdnUrl.baseUrl}")
                        // A non-2xx status only records the error, and leaving use falls through
                        // to the next CDN URL.
                        return@use
                    }

                    val body = response.body!!
                    val tempCompressed = File(chunkCacheDir, "${chunk.guidStr}.tmp")
                    val tempDecompressed =
                        File(
                            chunkCacheDir,
                            "${chunk.guidStr}.decompressed.tmp",
                        )
                    var attemptBytes = 0L
                    try {
                        tempCompressed.delete()
                        tempDecompressed.delete()
                        body.byteStream().use { inputStream ->
                            tempCompressed.outputStream().use { outputStream ->
                                val buffer = ByteArray(65536)
                                var read: Int
                                while (inputStream.read(buffer).also { read = it } != -1) {
                                    // Cancellation is also checked after every buffer, so a large
                                    // chunk can be stopped mid-stream.
                                    if (!downloadInfo.isActive || downloadInfo.isCancelling) {
                                        throw CancellationException("Download cancelled mid-chunk")
                                    }
                                    outputStream.write(buffer, 0, read)
                                    downloadInfo.updateBytesDownloaded(read.toLong())
                                    attemptBytes += read
                                }
                            }
                        }

                        decompressStreamingChunkToFile(tempCompressed, tempDecompressed, chunk.windowSize, chunk.shaHash)

                        // Any older file under the final name is removed first, so it cannot block
                        // renameTo.
                        decompressedFile.delete()
                        if (!tempDecompressed.renameTo(decompressedFile)) {
                            throw Exception("Failed to finalize chunk ${chunk.guidStr}")
                        }
                    } catch (e: Throwable) {
                        // Rolls back this attempt's progress so the next CDN does not double-count
                        // it: if 30,000 bytes were read before a failure, 30,000 is subtracted
                        // again.
                        if (attemptBytes > 0) {
                            downloadInfo.updateBytesDownloaded(-attemptBytes)
                        }
                        tempCompressed.delete()
                        tempDecompressed.delete()
                        throw e
                    }
                    tempCompressed.delete()
                    tempDecompressed.delete()
                    // On success the function returns straight from inside use, which closes the
                    // response first.
                    return Result.success(decompressedFile)
                }
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                if (cdnIndex < orderedCdnUrls.size - 1) {
                    Timber.tag(tag).w(e, "Failed to download from ${cdnUrl.baseUrl}, trying next...")
                }
                lastException = e
            }
        }

        // lastException is null only when no CDN URL was tried, for example when the list is
        // empty.
        Result.failure(lastException ?: Exception("All CDN URLs failed for chunk ${chunk.guidStr}"))
    } catch (e: Exception) {
        Timber.tag(tag).e(e, "Failed to download chunk ${chunk.guidStr}")
        Result.failure(e)
    }
}
