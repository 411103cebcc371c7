/*
 * Installs a GOG build. It picks the build, fetches its manifest and keeps the depots for the
 * language and the owned products. Generation 1 builds fetch each file as a byte range of its
 * product's main.bin. Later builds gather the compressed chunks of every file, skip those already
 * complete in a cache folder and fetch the rest with parallel workers. The chunks are then
 * inflated into files and checked against their MD5s. Chunk URLs come from per-product secure
 * links, which downloadOneChunk refreshes under a mutex when the CDN refuses them.
 * Redistributables take the same chunk path under one dependency link. The build id file is
 * written last.
 */
package com.caltania.cmod.feature.stores.gog.service

import android.content.Context
import com.caltania.cmod.feature.stores.gog.api.Depot
import com.caltania.cmod.feature.stores.gog.api.DepotFile
import com.caltania.cmod.feature.stores.gog.api.GOGApiClient
import com.caltania.cmod.feature.stores.gog.api.GOGBuild
import com.caltania.cmod.feature.stores.gog.api.GOGHttpException
import com.caltania.cmod.feature.stores.gog.api.GOGManifestParser
import com.caltania.cmod.feature.stores.gog.api.gogHttpClient
import com.caltania.cmod.feature.stores.steam.data.DownloadInfo
import java.io.File
import java.io.InputStream
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import java.util.zip.InflaterInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import timber.log.Timber

/** Downloads a game's depots from GOG's CDN and writes its files. */
class GOGDownloadManager(
    val apiClient: GOGApiClient,
    private val parser: GOGManifestParser,
    private val gogManager: GOGManager,
    val context: Context,
) {
    /**
     * Uses the app-wide GOG HTTP client.
     */
    val okHttpClient: OkHttpClient = gogHttpClient

    /** What a refresh of expired CDN links asks for: the products whose chunks are fetched. */
    data class SecureLinkContext(val productIds: List<String>, val generation: Int)

    /**
     * Installs the files of [gameId] and of the owned [dlcIds] in [language] at [installDir]. With
     * [onlyChanged] (update, verify), files already on disk with the expected hash are kept.
     * Downloaded chunks stay in a cache folder until the files are written, so a paused run goes
     * on where it stopped. [buildId] picks a build other than the newest. Returns the build installed.
     */
    suspend fun installFiles(
        gameId: String,
        installDir: File,
        language: String,
        dlcIds: List<String>,
        downloadInfo: DownloadInfo,
        onlyChanged: Boolean,
        buildId: String? = null,
    ): Result<GOGBuild> = runCatching {
        val build = gogManager.latestBuild(gameId, buildId)
        downloadInfo.updateStatusMessage("Fetching manifest")
        val meta = apiClient.getBuildManifest(build).getOrThrow()
        val owned = gogManager.ownedProductIds()
        /**
         * The base game is always included; DLC ids the account does not own are dropped without
         * an error.
         */
        val productIds = setOf(gameId) + dlcIds.filter { it in owned }
        val depots = parser.filterDepots(meta, language, productIds)
        /**
         * Generation 1 installs write the build id right after their files and skip the dependency
         * step.
         */
        if (build.generation == 1) {
            installV1Files(depots, meta.timestamp.orEmpty(), installDir, downloadInfo, onlyChanged)
            File(installDir, BUILD_ID_FILE).writeText(build.buildId)
            return@runCatching build
        }
        /**
         * Results are indexed like depots; getOrThrow on any one of them aborts the whole install.
         */
        val manifests = fetchDepotManifests(depots, AtomicInteger(0), downloadInfo)
        /**
         * Each file keeps its depot's product, which decides whose secure link serves its chunks.
         * With onlyChanged, files already matching on disk are dropped before chunks are planned.
         */
        val files = depots.indices.flatMap { i ->
            manifests[i]!!.getOrThrow().files.map { FileWithDepot(it, depots[i].productId) }
        }.filter { !onlyChanged || !fileMatches(installDir, it.file) }

        /**
         * The cache sits inside the install folder, so a later run of the same install finds the
         * chunks it left behind.
         */
        val chunkCacheDir = File(installDir, CHUNK_CACHE_DIR).apply { mkdirs() }
        /**
         * Chunks are keyed by compressed MD5, so a chunk shared by several files is fetched and
         * counted once. It is tied to the first product that uses it, and insertion order gives
         * the download order. For example, two files sharing a 500-byte chunk add 500 to the total
         * only once.
         */
        val chunkToProductMap = LinkedHashMap<String, String>()
        val chunkSizes = HashMap<String, Long>()
        files.forEach { f ->
            f.file.chunks.forEach {
                chunkToProductMap.putIfAbsent(it.compressedMd5, f.depotProductId)
                chunkSizes[it.compressedMd5] = it.compressedSize
            }
        }
        downloadInfo.totalExpectedBytes = chunkSizes.values.sum()
        /**
         * A cached chunk is recognised only by its exact length under its final name; .part
         * leftovers never match.
         */
        val cached = chunkSizes.filter { (id, size) -> File(chunkCacheDir, id).length() == size }.keys
        /**
         * Progress starts at the cached bytes. For example, with 10 MB expected and 4 MB cached,
         * it starts at 4 MB.
         */
        downloadInfo.updateBytesDownloaded(cached.sumOf { chunkSizes.getValue(it) })
        val chunks = chunkToProductMap.keys.filter { it !in cached }

        if (chunks.isNotEmpty()) {
            // Only products that still have missing chunks are listed, so a later link refresh
            // asks for just those.
            val linkContext = SecureLinkContext(chunks.map { chunkToProductMap.getValue(it) }.distinct(), build.generation)
            // Uses the first URL of each product's links; a failed link request aborts the
            // install.
            val bases = fetchSecureLinks(linkContext.productIds.toSet(), build)
                .associate { (pid, result) -> pid to result.getOrThrow().urls.first() }
            // Held in an AtomicReference so every worker sees the map a refresh swaps in.
            val urlMap = AtomicReference(chunkUrls(chunks, chunkToProductMap, bases))
            // coroutineScope returns only when every worker has finished, and a failing worker
            // cancels its siblings.
            coroutineScope {
                downloadChunkWorkers(
                    workers = WORKERS,
                    downloadInfo = downloadInfo,
                    nextChunkIndex = AtomicInteger(0),
                    totalChunks = chunks.size,
                    chunks = chunks,
                    downloadedChunks = AtomicInteger(0),
                    progressSink = null,
                    currentChunkUrlMap = urlMap,
                    manager = this@GOGDownloadManager,
                    chunkCacheDir = chunkCacheDir,
                    refreshMutex = Mutex(),
                    chunkToProductMap = chunkToProductMap,
                    secureLinkContext = linkContext,
                    chunkHashes = chunks,
                )
            }
        }
        downloadInfo.updateStatusMessage("Writing files")
        /**
         * Files are assembled one after another, only once every chunk is in the cache.
         */
        withContext(Dispatchers.IO) {
            files.forEach { assembleFile(it.file, chunkCacheDir, installDir) }
        }
        /**
         * The cache is removed only after every file is written; a failure before this leaves it
         * in place to resume from.
         */
        chunkCacheDir.deleteRecursively()
        /**
         * Dependencies are skipped on update and verify.
         */
        if (!onlyChanged && meta.dependencies.isNotEmpty()) {
            downloadInfo.updateStatusMessage("Downloading dependencies")
            // Turns a 0–1 fraction into a percentage; for example, 0.42 shows as "42%".
            val onProgress = { p: Float -> downloadInfo.updateStatusMessage("Downloading dependencies (${(p * 100).toInt()}%)") }
            downloadDependenciesWithProgress(meta.dependencies, onProgress, gameId, installDir, File(context.filesDir, REDIST_DIR)).getOrThrow()
        }
        /**
         * Written last, so the file appears only once the install has fully succeeded.
         */
        File(installDir, BUILD_ID_FILE).writeText(build.buildId)
        build
    }

    /**
     * Fetches the redistributables [dependencies] that [gameId] needs: those GOG marks internal
     * into [gameDir], the shared ones into [supportDir].
     */
    suspend fun downloadDependencies(
        gameId: String,
        dependencies: List<String>,
        gameDir: File,
        supportDir: File,
        downloadInfo: DownloadInfo,
    ): Result<Unit> = runCatching {
        // Ids the repository does not list are ignored.
        val depots = apiClient.getDependencyRepository().getOrThrow().depots.filter { it.dependencyId in dependencies }
        // Internal depots go into the game folder and shared ones into the support folder; files
        // already matching on disk are skipped.
        val files = depots.flatMap { depot ->
            apiClient.fetchDependencyManifest(depot.manifest).getOrThrow().files.map { it to if (depot.internal) gameDir else supportDir }
        }.filterNot { (file, dir) -> fileMatches(dir, file) }
        // Chunks are deduplicated across files, just as in installFiles.
        val chunks = files.flatMap { it.first.chunks }.distinctBy { it.compressedMd5 }
        // Returns early when there is nothing to fetch, before any cache folder is made or
        // anything is logged.
        if (chunks.isEmpty()) return@runCatching
        val base = apiClient.getDependencyLink().getOrThrow().urls.first().trimEnd('/')
        val chunkCacheDir = File(supportDir, CHUNK_CACHE_DIR).apply { mkdirs() }
        downloadInfo.totalExpectedBytes = chunks.sumOf { it.compressedSize }
        val urls = chunks.associate { it.compressedMd5 to "$base/${GOGApiClient.hashPath(it.compressedMd5)}" }.entries.toList()
        coroutineScope {
            downloadChunksSimpleWorkers(WORKERS, downloadInfo, AtomicInteger(0), urls.size, urls, this@GOGDownloadManager, chunkCacheDir, AtomicInteger(0))
        }
        withContext(Dispatchers.IO) {
            files.forEach { (file, dir) -> assembleFile(file, chunkCacheDir, dir) }
        }
        chunkCacheDir.deleteRecursively()
        Timber.tag("GOG").i("Dependencies of $gameId installed: ${depots.map { it.dependencyId }}")
    }

    /** Gen1: each file is a range of its product's main.bin, fetched whole and checked against its hash. */
    private suspend fun installV1Files(depots: List<Depot>, timestamp: String, installDir: File, downloadInfo: DownloadInfo, onlyChanged: Boolean) {
        // Results are indexed like depots, and any failed manifest aborts the install.
        val manifests = fetchGen1Depots(depots, "windows", timestamp, downloadInfo)
        val files = depots.indices.flatMap { i ->
            parser.parseV1DepotManifest(manifests[i]!!.getOrThrow()).map { FileWithProduct(it, depots[i].productId) }
        }.filter { (file, _) ->
            val onDisk = File(installDir, file.path)
            // With onlyChanged, a file is skipped only when both its size and its MD5 match.
            !onlyChanged || !(onDisk.isFile && onDisk.length() == file.size && md5(onDisk.inputStream()) == file.hash)
        }
        downloadInfo.totalExpectedBytes = files.sumOf { it.file.size }
        val bases = fetchSecureLinks(files.map { it.productId }.toSet(), "/windows/$timestamp/")
            .associate { (pid, links) -> pid to links.getOrThrow().urls.first().trimEnd('/') }
        withContext(Dispatchers.IO) {
            files.forEach { (file, productId) ->
                if (!downloadInfo.isActive) throw CancellationException("Download cancelled")
                val target = File(installDir, file.path).apply { parentFile?.mkdirs() }
                // Bytes land in a .part file that is renamed only after the hash check.
                val part = File(target.path + ".part")
                val url = "${bases.getValue(productId)}/main.bin"
                // The Range end is inclusive. For example, offset 1000 and size 500 give
                // "bytes=1000-1499".
                val request = Request.Builder().url(url).header("Range", "bytes=${file.offset}-${file.offset + file.size - 1}").build()
                okHttpClient.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) throw GOGHttpException(response.code, url)
                    response.body!!.byteStream().use { input -> part.outputStream().use { input.copyTo(it) } }
                }
                if (md5(part.inputStream()) != file.hash) error("File ${file.path} does not match its hash")
                part.renameTo(target)
                downloadInfo.updateBytesDownloaded(file.size)
                // coerceAtLeast(1) keeps the divisor non-zero.
                downloadInfo.setProgress(downloadInfo.bytesDownloaded.toFloat() / downloadInfo.totalExpectedBytes.coerceAtLeast(1))
            }
        }
    }

    /** CDN URLs of [chunks] under the secure-link base of each one's product. */
    internal fun chunkUrls(chunks: List<String>, chunkToProductMap: Map<String, String>, bases: Map<String, String>): Map<String, String> =
        chunks.associateWith { "${bases.getValue(chunkToProductMap.getValue(it)).trimEnd('/')}/${GOGApiClient.hashPath(it)}" }

    /** Fetches one compressed chunk into [cacheDir], checked against its name (its MD5). */
    suspend fun downloadChunk(chunkId: String, url: String, cacheDir: File, downloadInfo: DownloadInfo): Result<File> =
        withContext(Dispatchers.IO) {
            // Failures come back as a Result, so downloadOneChunk can inspect the HTTP code.
            runCatching {
                val target = File(cacheDir, chunkId)
                // The .part name keeps an unfinished chunk from passing the length check in
                // installFiles.
                val part = File(cacheDir, "$chunkId.part")
                okHttpClient.newCall(Request.Builder().url(url).build()).execute().use { response ->
                    if (!response.isSuccessful) throw GOGHttpException(response.code, url)
                    response.body!!.byteStream().use { input -> part.outputStream().use { input.copyTo(it) } }
                }
                // A chunk's id is the MD5 of its compressed bytes.
                if (md5(part.inputStream()) != chunkId) {
                    part.delete()
                    error("Chunk $chunkId is corrupt")
                }
                part.renameTo(target)
                // Progress is counted only after the chunk is verified.
                downloadInfo.updateBytesDownloaded(target.length())
                target
            }
        }

    /** Writes [file] from its cached chunks, in order, and checks its hash. */
    internal fun assembleFile(file: DepotFile, chunkCacheDir: File, installDir: File) {
        val target = File(installDir, file.path)
        target.parentFile?.mkdirs()
        val part = File(target.path + ".part")
        // Chunks are appended in manifest order, each inflated as a zlib stream; a missing chunk
        // file throws FileNotFoundException.
        part.outputStream().use { out ->
            file.chunks.forEach { chunk ->
                InflaterInputStream(File(chunkCacheDir, chunk.compressedMd5).inputStream()).use { it.copyTo(out) }
            }
        }
        // Files with no expected MD5 are not checked.
        file.expectedMd5?.let { if (md5(part.inputStream()) != it) error("File ${file.path} does not match its hash") }
        // If renaming over an existing target fails, the target is deleted and the rename is tried
        // again.
        if (!part.renameTo(target)) {
            target.delete()
            part.renameTo(target)
        }
    }

    /** True when [file] is on disk with its expected size and hash. */
    internal fun fileMatches(installDir: File, file: DepotFile): Boolean {
        val onDisk = File(installDir, file.path)
        if (!onDisk.isFile || onDisk.length() != file.size) return false
        // Without an expected MD5, size alone decides.
        return file.expectedMd5?.let { md5(onDisk.inputStream()) == it } ?: true
    }

    companion object {
        const val WORKERS = 4
        const val CHUNK_CACHE_DIR = ".gog-chunks"

        /** The shared redistributables, under the app's files. */
        const val REDIST_DIR = "gog-redist"

        /** The build an install holds, written when its files are complete. */
        const val BUILD_ID_FILE = ".gog-build"

        /**
         * Closes the stream it is given and returns 32 lowercase hex digits, reading in 64 KiB
         * blocks.
         */
        fun md5(input: InputStream): String = input.use { stream ->
            val digest = MessageDigest.getInstance("MD5")
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val n = stream.read(buffer)
                if (n < 0) break
                digest.update(buffer, 0, n)
            }
            // "%02x" on a Byte gives its unsigned value, so -1 becomes "ff".
            digest.digest().joinToString("") { "%02x".format(it) }
        }
    }
}

/**
 * Downloads one chunk; when the CDN refuses its link as expired, fetches fresh secure links
 * (once for all workers waiting on [refreshMutex]) and tries again.
 */
internal suspend fun downloadOneChunk(
    currentChunkUrlMap: AtomicReference<Map<String, String>>,
    manager: GOGDownloadManager,
    chunkCacheDir: File,
    downloadInfo: DownloadInfo,
    refreshMutex: Mutex,
    chunkToProductMap: Map<String, String>,
    secureLinkContext: GOGDownloadManager.SecureLinkContext,
    chunkHashes: List<String>,
    chunkId: String,
) {
    // Reads the URL from the map in force at call time.
    val url = currentChunkUrlMap.get().getValue(chunkId)
    val result = manager.downloadChunk(chunkId, url, chunkCacheDir, downloadInfo)
    val failure = result.exceptionOrNull() ?: return
    // Only 401 and 403 lead to a refresh; every other failure is rethrown.
    if (failure !is GOGHttpException || (failure.code != 401 && failure.code != 403)) throw failure
    refreshMutex.withLock {
        // Another worker may have refreshed the links while this one waited.
        if (currentChunkUrlMap.get()[chunkId] == url) {
            Timber.tag("GOG").i("Secure links expired; refreshing")
            val bases = refreshedSecureLinks(secureLinkContext, manager)
                .associate { (pid, links) -> pid to links.getOrThrow().urls.first() }
            // The new map covers every missing chunk, not only this one.
            currentChunkUrlMap.set(manager.chunkUrls(chunkHashes, chunkToProductMap, bases))
        }
    }
    // Retries once; a second failure is thrown whatever its code.
    manager.downloadChunk(chunkId, currentChunkUrlMap.get().getValue(chunkId), chunkCacheDir, downloadInfo).getOrThrow()
}
