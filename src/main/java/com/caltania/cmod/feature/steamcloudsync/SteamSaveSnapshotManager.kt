/*
 * Keeps per-app local snapshots of a container's save folders and restores them. A capture hashes
 * every save source and stops when there are no files or when the hash equals that of the first
 * listed entry. Otherwise it zips the sources into a fresh entry directory, writes the metadata
 * last and prunes the app's entries down to MAX_SNAPSHOTS_PER_APP. Listing and pruning both rely
 * on listEntriesInternal, which only sees entries with readable metadata. restoreFromEntry takes
 * the app's mutex from mutexFor itself, while the capture and prune functions take no lock.
 */
package com.caltania.cmod.feature.steamcloudsync

import android.app.Activity
import android.content.Context
import com.caltania.cmod.feature.sync.google.GameSaveBackupManager
import com.caltania.cmod.feature.sync.google.GameSaveBackupManager.BackupOrigin
import com.caltania.cmod.runtime.container.Container
import java.io.File
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject
import timber.log.Timber

/**
 * Local snapshots of a Steam game's saves, kept on the device under
 * `files/steam_save_snapshots/<appId>/<entryId>/` as `saves.zip` plus `metadata.json`. An entry
 * directory without its metadata is a partial capture and is removed before listing.
 */
object SteamSaveSnapshotManager {
    /** A save folder of the container and its folder name inside the snapshot zip. */
    class SaveSource(val zipRoot: String, val dir: File)

    /**
     * What metadata.json holds for one entry; contentHash is the hashDirs value that the next
     * capture compares against to skip unchanged saves.
     */
    data class SnapshotMeta(
        val entryId: String,
        val appId: Int,
        val timestampMs: Long,
        val origin: BackupOrigin,
        val sizeBytes: Long,
        val fileCount: Int,
        val contentHash: String,
        val label: String?,
    ) {
        /**
         * Shows the snapshot in GameSaveBackupManager's history as STEAM_LOCAL storage, with an
         * empty string as the second argument and the label carried over (null for entries written
         * by captureSnapshotLocked).
         */
        fun toBackupHistoryEntry(): GameSaveBackupManager.BackupHistoryEntry =
            GameSaveBackupManager.BackupHistoryEntry(
                entryId,
                "",
                timestampMs,
                origin,
                sizeBytes,
                label,
                GameSaveBackupManager.BackupStorage.STEAM_LOCAL,
            )
    }

    private const val TAG = "SteamSaveSnapshot"
    private const val MAX_SNAPSHOTS_PER_APP = 10
    private const val ZIP_NAME = "saves.zip"
    /**
     * An entry is complete only once this file exists: listing skips entries without readable
     * metadata, and cleanupPartialEntries deletes directories that lack it.
     */
    private const val METADATA_NAME = "metadata.json"

    /**
     * One mutex per appId, created on first use and never removed.
     */
    private val mutexes = ConcurrentHashMap<Int, Mutex>()

    /**
     * getOrPut on a ConcurrentHashMap stores through putIfAbsent, so racing callers for the same
     * appId all get the same Mutex even if a spare one is built.
     */
    internal fun mutexFor(appId: Int): Mutex = mutexes.getOrPut(appId) { Mutex() }

    private fun appDir(context: Context, appId: Int): File = File(context.filesDir, "steam_save_snapshots/$appId")

    internal fun entryDir(context: Context, appId: Int, entryId: String): File = File(appDir(context, appId), entryId)

    /** The container's user save folders and its Steam userdata folder (Steam Cloud's own files). */
    private fun saveSources(container: Container): List<SaveSource> =
        GameSaveBackupManager.saveSources(container).map { SaveSource(it.zipRoot, it.dir) } +
            SaveSource("SteamUserData", File(container.rootDir, ".wine/drive_c/Program Files (x86)/Steam/userdata"))

    /** Snapshot of the saves just brought down from Steam Cloud. */
    internal suspend fun captureCloudSnapshotLocked(context: Context, appId: Int, containerHint: Container?): Boolean =
        captureSnapshotLocked(context, appId, BackupOrigin.CLOUD, containerHint)

    /**
     * Zips the container's save folders into a new entry. Nothing is written when there are no
     * save files or when they match the newest snapshot.
     */
    internal suspend fun captureSnapshotLocked(
        context: Context,
        appId: Int,
        origin: BackupOrigin,
        containerHint: Container?,
    ): Boolean =
        withContext(Dispatchers.IO) {
            // Without a container nothing is hashed or written and the capture reports false.
            val container = containerHint ?: run {
                Timber.tag(TAG).w("captureSnapshot: no container for appId=%d", appId)
                return@withContext false
            }
            val sources = saveSources(container)
            // All source folders feed one digest, so a change in any of them gives a new hash.
            val hash = hashDirs(sources.map { it.dir })
            if (hash == null) {
                Timber.tag(TAG).i("captureSnapshot: no save files for appId=%d", appId)
                return@withContext false
            }
            // Compares with the first entry in listing order; on a match the capture counts as
            // done and returns true without writing a new entry.
            if (listEntriesInternal(context, appId).firstOrNull()?.contentHash == hash) {
                Timber.tag(TAG).i("captureSnapshot: saves unchanged since the last snapshot of appId=%d", appId)
                return@withContext true
            }
            // Millisecond time plus the first eight characters of a random UUID, e.g.
            // <millis>_1a2b3c4d, so two captures in the same millisecond still get different
            // directories.
            val entryId = "${System.currentTimeMillis()}_${UUID.randomUUID().toString().take(8)}"
            val dir = entryDir(context, appId, entryId)
            dir.mkdirs()
            // zipSaves returns the file count and byte size that go into the metadata; each folder
            // is stored in the zip under its zipRoot name.
            val (count, size) = File(dir, ZIP_NAME).outputStream().use { out ->
                GameSaveBackupManager.zipSaves(out, sources.map { it.zipRoot to it.dir })
            }
            // Metadata is written only after the zip stream is closed, so an interrupted capture
            // leaves a directory without metadata.json that listing ignores and
            // cleanupPartialEntries removes. The timestamp is read again here and may differ from
            // the entryId prefix.
            writeMetadataAtomic(
                File(dir, METADATA_NAME),
                SnapshotMeta(entryId, appId, System.currentTimeMillis(), origin, size, count, hash, null),
            )
            pruneSnapshotsInternal(context, appId, null)
            true
        }

    /** SHA-256 over the files' relative paths and bytes, in name order; null when there are no files. */
    private fun hashDirs(dirs: List<File>): String? {
        val digest = MessageDigest.getInstance("SHA-256")
        var any = false
        // Recurses into subfolders; a missing folder gives null from listFiles and adds nothing.
        fun hashDir(root: File, dir: File) {
            // Sorting each listing with HashDirComparator fixes the visiting order, so the same
            // files give the same hash however the file system lists them.
            dir.listFiles()?.sortedWith(HashDirComparator())?.forEach { f ->
                if (f.isDirectory) {
                    hashDir(root, f)
                } else {
                    any = true
                    // Paths are relative to the source root with '/' separators, so moving or
                    // renaming a file changes the hash even when its bytes do not.
                    digest.update(f.relativeTo(root).invariantSeparatorsPath.toByteArray())
                    digest.update(f.readBytes())
                }
            }
        }
        dirs.forEach { hashDir(it, it) }
        // Lowercase hex of the 32-byte digest, 64 characters; null when no source held a single
        // file, even if empty folders exist.
        return if (any) digest.digest().joinToString("") { "%02x".format(it) } else null
    }

    internal fun cleanupPartialEntries(context: Context, appId: Int) {
        // Deletes each subdirectory without a metadata.json file, with all its contents; a missing
        // app folder makes this do nothing.
        appDir(context, appId).listFiles()?.filter { it.isDirectory && !File(it, METADATA_NAME).isFile }
            ?.forEach { it.deleteRecursively() }
    }

    /** Keeps the newest [keep] entries (default [MAX_SNAPSHOTS_PER_APP]). */
    internal fun pruneSnapshotsInternal(context: Context, appId: Int, keep: Int?) {
        // Keeps the first keep entries of the listing and deletes the rest, e.g. 12 entries with
        // keep null removes the last 2; keep 0 removes all, and a negative keep makes drop throw
        // IllegalArgumentException.
        listEntriesInternal(context, appId).drop(keep ?: MAX_SNAPSHOTS_PER_APP)
            .forEach { entryDir(context, appId, it.entryId).deleteRecursively() }
    }

    /**
     * Entries whose metadata is missing or unreadable are left out, and a missing app folder gives
     * an empty list.
     */
    internal fun listEntriesInternal(context: Context, appId: Int): List<SnapshotMeta> =
        appDir(context, appId).listFiles()?.mapNotNull { readMetadata(File(it, METADATA_NAME)) }.orEmpty()
            .sortedWith(ListEntriesInternalComparator())

    internal fun readMetadata(file: File): SnapshotMeta? =
        runCatching {
            val o = JSONObject(file.readText())
            SnapshotMeta(
                o.getString("entryId"),
                o.getInt("appId"),
                o.getLong("timestampMs"),
                BackupOrigin.valueOf(o.getString("origin")),
                o.getLong("sizeBytes"),
                o.getInt("fileCount"),
                o.getString("contentHash"),
                if (o.isNull("label")) null else o.getString("label"),
            )
        }.getOrNull()

    internal fun writeMetadataAtomic(file: File, meta: SnapshotMeta) {
        val json =
            JSONObject()
                .put("entryId", meta.entryId)
                .put("appId", meta.appId)
                .put("timestampMs", meta.timestampMs)
                .put("origin", meta.origin.name)
                .put("sizeBytes", meta.sizeBytes)
                .put("fileCount", meta.fileCount)
                .put("contentHash", meta.contentHash)
                .put("label", meta.label ?: JSONObject.NULL)
        // Writing a temp file and renaming it keeps readMetadata from seeing a half-written
        // metadata.json.
        val tmp = File(file.parentFile, "${file.name}.tmp")
        tmp.writeText(json.toString())
        // A failed rename throws and leaves only the .tmp file, so the entry stays partial.
        if (!tmp.renameTo(file)) throw IllegalStateException("Could not write ${file.path}")
    }

    suspend fun restoreFromEntry(
        activity: Activity,
        appId: Int,
        entryId: String,
        targetContainer: Container,
    ): GameSaveBackupManager.BackupResult =
        try {
            // The mutex is held for the zip check and the whole extraction.
            mutexFor(appId).withLock {
                val zip = File(entryDir(activity, appId, entryId), ZIP_NAME)
                if (!zip.isFile) {
                    GameSaveBackupManager.BackupResult(false, "Snapshot is missing.")
                } else {
                    // Targets are the sources a capture would zip, taken from the target container
                    // and ordered by ExtractZipToSourcesComparator before unzipSaves gets them.
                    val roots = saveSources(targetContainer).sortedWith(ExtractZipToSourcesComparator()).map { it.zipRoot to it.dir }
                    val count = withContext(Dispatchers.IO) { zip.inputStream().use { GameSaveBackupManager.unzipSaves(it, roots) } }
                    GameSaveBackupManager.BackupResult(true, "Restored $count file(s).")
                }
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the caller's coroutine still cancels instead of
            // receiving a failure result.
            throw e
        } catch (e: Exception) {
            Timber.tag(TAG).e(e, "restoreFromEntry failed for appId=%d entry=%s", appId, entryId)
            GameSaveBackupManager.BackupResult(false, "Restore failed: ${e.message}")
        }
}
