/*
 * Installs or repairs a build's files from chunks fetched from the CDNs in a manifest result.
 * installFiles preallocates every file and groups the manifest's chunk parts by chunk guid. It
 * then runs WORKERS downloader coroutines that share one index and push each DownloadedChunk into
 * a bounded channel, which applyDownloadedChunks drains. A resume file in the install folder
 * carries finished guids over to a later run. repairFiles instead fills a throwaway cache with
 * downloadChunksToCache and lets AssembleFileTask build each file from it, while progress flows
 * through DownloadInfo and DownloadCoordinator via syncCoordinatorProgress.
 */
package com.caltania.cmod.feature.stores.epic.service

import com.caltania.cmod.app.service.download.DownloadCoordinator
import com.caltania.cmod.feature.stores.epic.service.manifest.ChunkFile
import com.caltania.cmod.feature.stores.epic.service.manifest.ChunkInfo
import com.caltania.cmod.feature.stores.epic.service.manifest.FileManifest
import com.caltania.cmod.feature.stores.steam.data.DownloadInfo
import android.content.Context
import com.caltania.cmod.feature.stores.epic.data.EpicGame
import java.io.File
import java.io.RandomAccessFile
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicInteger
import java.util.zip.InflaterInputStream
import javax.inject.Inject
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient

/** Downloads a build's chunks from the CDN and writes the files of its manifest. */
class EpicDownloadManager @Inject constructor(
    val epicManager: EpicManager,
) {
    /**
     * What a downloader hands to the consumer: the chunk and the local file now holding its data.
     */
    class DownloadedChunk(val chunk: ChunkInfo, val chunkFile: File)

    /** [size] bytes from [chunkOffset] of a chunk go to [fileOffset] of [filename]. */
    class ChunkWriteTarget(val filename: String, val fileOffset: Long, val chunkOffset: Int, val size: Int)

    /**
     * The shared client of the Epic code, not a client of its own.
     */
    val okHttpClient: OkHttpClient get() = httpClient

    /**
     * Writes [files] (all of the manifest's by default) into [installDir] chunk by chunk, with
     * [WORKERS] parallel downloads. Chunks already applied are listed in a resume file, so a run
     * that stopped continues where it was.
     */
    suspend fun installFiles(
        result: EpicManager.ManifestResult,
        installDir: File,
        chunkCacheDir: File,
        downloadInfo: DownloadInfo,
        files: List<FileManifest> = result.manifest.fileManifestList.elements,
    ) {
        val manifest = result.manifest
        // Kept in the install folder and named by appName, so each game resumes only its own
        // progress.
        val resumeStateFile = File(installDir, ".epic_chunks_${manifest.meta.appName}")
        // One chunk guid per line, as appendCompletedChunkGuid writes them; blank lines are
        // dropped and a missing file means a fresh start.
        val completedChunks = if (resumeStateFile.isFile) resumeStateFile.readLines().filter { it.isNotBlank() }.toMutableSet() else mutableSetOf()
        val targets = mutableMapOf<String, MutableList<ChunkWriteTarget>>()
        for (fm in files) {
            val file = File(installDir, fm.filename)
            file.parentFile?.mkdirs()
            // Every file gets its final length up front so parts can be written at any offset; a
            // file already of the right length is left as it is, keeping data from an earlier run.
            RandomAccessFile(file, "rw").use { if (it.length() != fm.fileSize) it.setLength(fm.fileSize) }
            for (part in fm.chunkParts) {
                // Grouping by chunk guid means a chunk used by several files or parts is
                // downloaded once: chunk A at file x offset 0 and file y offset 4096 gives
                // targets[A] two entries.
                targets.getOrPut(part.guidStr) { mutableListOf() } += ChunkWriteTarget(fm.filename, part.fileOffset, part.offset, part.size)
            }
        }
        // A part naming a chunk the manifest lacks fails the whole install before anything
        // downloads.
        val chunks = targets.keys.map { manifest.chunkDataList.getChunkByGuid(it) ?: throw Exception("Chunk $it missing from manifest") }
        val pending = chunks.filter { it.guidStr !in completedChunks }
        // The total counts all chunks, while already applied ones count as downloaded: 10 chunks
        // of 1 MB with 4 done adds 10 MB expected and 4 MB downloaded.
        downloadInfo.totalExpectedBytes += chunks.sumOf { it.fileSize }
        downloadInfo.updateBytesDownloaded(chunks.filter { it.guidStr in completedChunks }.sumOf { it.fileSize })
        chunkCacheDir.mkdirs()
        // Capacity WORKERS * 2 (8) bounds how many downloaded chunks wait to be written, so
        // downloaders suspend while writing lags.
        val downloaded = Channel<DownloadedChunk>(WORKERS * 2)
        // Waits for both the downloaders and the writer; a failure in either cancels the other and
        // leaves the resume file in place.
        coroutineScope {
            startDownloaders(downloadInfo, pending, chunkCacheDir, manifest.chunkDir, result.cdnUrls, downloaded)
            applyDownloadedChunks(downloaded, downloadInfo, completedChunks, targets, installDir, resumeStateFile, Ref.IntRef(), { _, _ -> }, pending.size)
        }
        // Reached only when the scope finished without a throw, so the next install starts fresh.
        resumeStateFile.delete()
    }

    /** Downloads [chunks] into [chunkCacheDir] (as their bare guid), for assembling files from there. */
    suspend fun downloadChunksToCache(
        result: EpicManager.ManifestResult,
        chunks: List<ChunkInfo>,
        chunkCacheDir: File,
        downloadInfo: DownloadInfo,
    ) {
        chunkCacheDir.mkdirs()
        downloadInfo.totalExpectedBytes += chunks.sumOf { it.fileSize }
        // Unbounded, as the only consumer just reports progress.
        val downloaded = Channel<DownloadedChunk>(Channel.UNLIMITED)
        coroutineScope {
            startDownloaders(downloadInfo, chunks, chunkCacheDir, result.manifest.chunkDir, result.cdnUrls, downloaded)
            // Ends when the channel is closed after the last worker finishes.
            for (chunk in downloaded) syncCoordinatorProgress(downloadInfo)
        }
    }

    /** Downloads the chunks of [files] into a cache and assembles each file from it. */
    internal suspend fun repairFiles(
        context: Context,
        game: EpicGame,
        result: EpicManager.ManifestResult,
        files: List<FileManifest>,
        installDir: File,
        downloadInfo: DownloadInfo,
    ) {
        // A per-game folder in the app cache, removed in the finally block whether or not the
        // repair worked.
        val chunkCacheDir = File(context.cacheDir, "epic_chunks/${game.appName}")
        try {
            // Distinct guids, so a chunk shared by several files is fetched once.
            val chunks = files.flatMap { it.chunkParts }.map { it.guidStr }.distinct()
                .map { result.manifest.chunkDataList.getChunkByGuid(it) ?: throw Exception("Chunk $it missing from manifest") }
            downloadChunksToCache(result, chunks, chunkCacheDir, downloadInfo)
            for (fm in files) {
                // Files are assembled one by one; the first failure stops the repair.
                AssembleFileTask(this, fm, chunkCacheDir, installDir)().getOrThrow()
            }
        } finally {
            chunkCacheDir.deleteRecursively()
        }
    }

    private fun kotlinx.coroutines.CoroutineScope.startDownloaders(
        downloadInfo: DownloadInfo,
        chunks: List<ChunkInfo>,
        chunkCacheDir: File,
        chunkDir: String,
        cdnUrls: List<EpicManager.CdnUrl>,
        downloaded: Channel<DownloadedChunk>,
    ) {
        // One index shared by all WORKERS coroutines over the same chunks list.
        val nextIndex = AtomicInteger(0)
        val workers = List(WORKERS) {
            launch(Dispatchers.IO) { runChunkDownloaders(downloadInfo, nextIndex, chunks, chunkCacheDir, chunkDir, cdnUrls, downloaded) }
        }
        // Closes the channel once every worker has finished, which ends the consumer's loop;
        // without it the consumer would wait forever.
        launch {
            workers.joinAll()
            downloaded.close()
        }
    }

    /** Copies each target's part of the decompressed chunk into its file. */
    fun applyChunkToFiles(chunk: ChunkInfo, chunkFile: File, targets: List<ChunkWriteTarget>, installDir: File): Result<Unit> =
        runCatching {
            // The chunk file must already be decompressed, since offsets are read straight from
            // it.
            RandomAccessFile(chunkFile, "r").use { input ->
                for (target in targets) {
                    val bytes = ByteArray(target.size)
                    // Copies chunkOffset..chunkOffset + size to fileOffset: offset 1024, size 512,
                    // fileOffset 8192 writes chunk bytes 1024-1535 to file bytes 8192-8703; a
                    // short chunk makes readFully throw, which becomes a failed Result.
                    input.seek(target.chunkOffset.toLong())
                    input.readFully(bytes)
                    // Each target reopens its file, as targets may point at different files.
                    RandomAccessFile(File(installDir, target.filename), "rw").use { out ->
                        out.seek(target.fileOffset)
                        out.write(bytes)
                    }
                }
            }
        }

    fun appendCompletedChunkGuid(resumeStateFile: File, guid: String) {
        resumeStateFile.appendText(guid + "\n")
    }

    fun syncCoordinatorProgress(downloadInfo: DownloadInfo) {
        downloadInfo.emitProgressChange()
        // Reports under the "EPIC" store with the game id as text.
        DownloadCoordinator.updateProgress("EPIC", downloadInfo.gameId.toString(), downloadInfo.bytesDownloaded, downloadInfo.totalExpectedBytes)
    }

    fun verifyChunkHashFile(file: File, shaHash: ByteArray): Boolean = sha1(file).contentEquals(shaHash)

    /** Spreads chunks over the CDNs: each chunk starts at the CDN its hash picks, then tries the rest. */
    fun orderedCdnUrlsForChunk(chunk: ChunkInfo, cdnUrls: List<EpicManager.CdnUrl>): List<EpicManager.CdnUrl> {
        // With fewer than two CDNs there is nothing to spread.
        if (cdnUrls.size < 2) return cdnUrls
        // floorMod keeps the start non-negative for a negative hash: with CDNs [A, B, C], hash 7
        // gives start 1 and [B, C, A], hash -1 gives 2 and [C, A, B].
        val start = Math.floorMod(chunk.hash, cdnUrls.size.toLong()).toInt()
        return cdnUrls.drop(start) + cdnUrls.take(start)
    }

    fun buildChunkDownloadUrl(cdnUrl: EpicManager.CdnUrl, chunkPath: String): String = cdnUrl.baseUrl.trimEnd('/') + "/" + chunkPath

    /** Unpacks a stored chunk into [output], which must come to [windowSize] bytes with hash [shaHash]. */
    fun decompressStreamingChunkToFile(input: File, output: File, windowSize: Long, shaHash: ByteArray) {
        input.inputStream().use { stream ->
            val headerBytes = ByteArray(ChunkFile.HEADER_SIZE)
            java.io.DataInputStream(stream).readFully(headerBytes)
            val header = ChunkFile.readHeader(headerBytes)
            // Bit 0 of storedAs marks zlib-compressed data; otherwise the bytes after the header
            // are copied as they are.
            val data = if (header.storedAs and 1 != 0) InflaterInputStream(stream) else stream
            val digest = MessageDigest.getInstance("SHA-1")
            // Hashes and counts while writing, so the chunk is read only once.
            var written = 0L
            output.outputStream().use { out ->
                val buffer = ByteArray(65536)
                while (true) {
                    val n = data.read(buffer)
                    if (n < 0) break
                    out.write(buffer, 0, n)
                    digest.update(buffer, 0, n)
                    written += n
                }
            }
            // Both checks run after the output is written, so a mismatch throws with the written
            // file left in place.
            if (written != windowSize) throw Exception("Chunk size $written, expected $windowSize")
            if (!digest.digest().contentEquals(shaHash)) throw Exception("Chunk hash mismatch")
        }
    }

    companion object {
        /**
         * Parallel chunk downloads; also sets the install channel's capacity.
         */
        const val WORKERS = 4

        /**
         * Reads in 64 KiB blocks so large files are never loaded whole.
         */
        fun sha1(file: File): ByteArray {
            val digest = MessageDigest.getInstance("SHA-1")
            file.inputStream().use { input ->
                val buffer = ByteArray(65536)
                while (true) {
                    val n = input.read(buffer)
                    if (n < 0) break
                    digest.update(buffer, 0, n)
                }
            }
            return digest.digest()
        }
    }
}
