/*
 * Backs up the Wine user save folders of a container to Play Games saved games and restores them.
 * backupSaveToGoogle checks the sync switch, the sign-in and a snapshots client, zips the
 * Documents, Saved Games and AppData folders in memory, writes the data snapshot and then the
 * manifest, and prunes the game's backups past a fixed count. restoreFromGoogle reads the data
 * snapshot named after a history entry's manifest and unzips it back into the same folders,
 * matching entries by their zip root. Snapshot names come from the source and a hash of the game
 * id, so pruning finds a game's backups by prefix and deletion finds the pair by the _m and _d
 * suffixes. A shared preference also stores whether replaced backups should be kept.
 */
package com.caltania.cmod.feature.sync.google

import android.app.Activity
import android.content.Context
import com.caltania.cmod.R
import com.caltania.cmod.runtime.container.Container
import com.caltania.cmod.runtime.container.Shortcut
import com.google.android.gms.games.PlayGames
import com.google.android.gms.games.SnapshotMetadata
import com.google.android.gms.games.SnapshotsClient
import com.google.android.gms.tasks.Tasks
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.security.MessageDigest
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import timber.log.Timber

/**
 * Game save backups kept as Google Play Games saved-game snapshots. A backup is two snapshots
 * under the game's prefix: `<prefix><time>_d` holds the zipped save folders and `<prefix><time>_m`
 * its JSON manifest; the snapshot description carries the origin and the user's label.
 */
object GameSaveBackupManager {
    /**
     * Its constant name goes into the hash input, the snapshot prefix and the manifest, so
     * renaming a constant changes where a game's backups are found and makes older manifests fail
     * to parse.
     */
    enum class GameSource { STEAM, GOG, EPIC, CUSTOM }

    /**
     * Stored by name in the manifest and as the first part of the snapshot description, so the
     * constant names must stay stable for older backups to parse.
     */
    enum class BackupOrigin { AUTO, CLOUD, LOCAL, MANUAL }

    /**
     * The history rows offer delete only for GOOGLE, and rename only for GOOGLE and STEAM_LOCAL.
     */
    enum class BackupStorage { GOOGLE, STEAM_CLOUD, STEAM_LOCAL, EPIC_CLOUD, GOG_CLOUD }

    class BackupResult(val success: Boolean, val message: String)

    /**
     * Google entries are read through fileId as the manifest snapshot name, from which dataName
     * derives the data snapshot; GOG cloud entries use the group name as both fileId and name.
     */
    data class BackupHistoryEntry(
        val fileId: String,
        val name: String,
        val timestampMs: Long,
        val origin: BackupOrigin,
        val sizeBytes: Long,
        val label: String?,
        val storage: BackupStorage,
    )

    class Manifest(
        val source: GameSource,
        val gameId: String,
        val gameName: String,
        val createdAtMs: Long,
        val origin: BackupOrigin,
        val uncompressedSize: Long,
        val fileCount: Int,
    ) {
        fun toJson(): String =
            JSONObject()
                .put("source", source.name)
                .put("gameId", gameId)
                .put("gameName", gameName)
                .put("createdAtMs", createdAtMs)
                .put("origin", origin.name)
                .put("uncompressedSize", uncompressedSize)
                .put("fileCount", fileCount)
                .toString()

        companion object {
            // Malformed JSON, a missing required key or an unknown enum name gives null instead of
            // throwing, while a missing gameName, uncompressedSize or fileCount falls back to an
            // empty string or 0.
            fun fromJson(json: String): Manifest? =
                runCatching {
                    val o = JSONObject(json)
                    Manifest(
                        GameSource.valueOf(o.getString("source")),
                        o.getString("gameId"),
                        o.optString("gameName"),
                        o.getLong("createdAtMs"),
                        BackupOrigin.valueOf(o.getString("origin")),
                        o.optLong("uncompressedSize"),
                        o.optInt("fileCount"),
                    )
                }.getOrNull()
        }
    }

    /**
     * Only the name and the modification time are kept, because these are the fields that pruning
     * sorts with PruneGoogleComparator.
     */
    class SnapshotMetaSummary(val uniqueName: String, val lastModifiedTimestamp: Long)

    /** A save folder of the container and the folder name it has inside the backup zip. */
    class SaveBackupSource(val zipRoot: String, val dir: File)

    private const val TAG = "GameSaveBackup"
    private const val PREFS = "game_save_backup"
    /**
     * Read with a default of true, so the option stays on until the user turns it off.
     */
    private const val KEY_KEEP_REPLACED_BACKUP = "keep_replaced_backup"
    /**
     * Counted in manifest snapshots, so each backup counts once even though it has two snapshots.
     */
    private const val MAX_GOOGLE_BACKUPS_PER_GAME = 20
    /**
     * The cap is applied after control characters and the separator are filtered out, and the
     * result is trimmed again in case the cut leaves trailing spaces.
     */
    private const val MAX_LABEL_LENGTH = 60

    /** The user folders of the prefix where games keep their saves. */
    private val SAVE_FOLDERS = listOf("Documents", "Saved Games", "AppData")

    fun isKeepReplacedBackupEnabled(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_KEEP_REPLACED_BACKUP, true)

    fun setKeepReplacedBackupEnabled(context: Context, enabled: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_KEEP_REPLACED_BACKUP, enabled).apply()
    }

    /** The save id of a custom (non-store) game: its container and launcher file. */
    fun customGameId(shortcut: Shortcut): String = "${shortcut.container.id}_${shortcut.file.nameWithoutExtension}"

    /**
     * Reads only the stored Google sync switch; no network or account check happens here.
     */
    internal fun isDriveConnected(context: Context): Boolean = CloudSyncManager.isGoogleSyncEnabled(context)

    /** SILENT and RESUME only check the sign-in; INTERACTIVE signs in when needed. */
    internal suspend fun ensureAuthenticated(activity: Activity, authMode: GoogleAuthMode): Boolean =
        withContext(Dispatchers.IO) {
            val client = PlayGames.getGamesSignInClient(activity)
            // A player who is already signed in returns true at once in every mode; a null result
            // from the wait counts as signed out.
            if (awaitAuthentication(client.isAuthenticated())?.isAuthenticated() == true) return@withContext true
            // A null or unauthenticated sign-in result gives false, so a cancelled sign-in reads
            // the same as a failed one.
            authMode == GoogleAuthMode.INTERACTIVE && awaitAuthentication(client.signIn())?.isAuthenticated() == true
        }

    /**
     * A failure to obtain the client is logged and returned as null, which the callers turn into
     * an unavailable or missing-data result.
     */
    internal fun freshSnapshotsClient(activity: Activity): SnapshotsClient? =
        runCatching { PlayGames.getSnapshotsClient(activity) }
            .onFailure { Timber.tag(TAG).e(it, "Saved games are unavailable") }
            .getOrNull()

    /**
     * Hashes the text SOURCE:gameId (for example STEAM:440) with SHA-256 and keeps the first 8
     * bytes. %02x on a Byte formats negative values unsigned, so every byte gives two lowercase
     * hex characters, 16 characters in all.
     */
    internal fun buildGameKeyHash(source: GameSource, gameId: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest("${source.name}:$gameId".toByteArray(Charsets.UTF_8))
            .take(8)
            .joinToString("") { "%02x".format(it) }

    /**
     * For example, GOG with the hash 0123456789abcdef gives save_gog_0123456789abcdef_; a backup
     * then appends its creation time and _d or _m.
     */
    internal fun manifestPrefix(source: GameSource, gameKeyHash: String): String =
        "save_${source.name.lowercase()}_${gameKeyHash}_"

    /**
     * Tasks.await blocks the thread, hence the IO dispatcher; a failed load throws out to the
     * caller.
     */
    internal suspend fun loadAllSnapshotsMetadata(client: SnapshotsClient): List<SnapshotMetadata> =
        withContext(Dispatchers.IO) { Tasks.await(client.load()) }

    /**
     * A failed read task throws out of Tasks.await rather than returning null.
     */
    internal suspend fun readSnapshotBytes(client: SnapshotsClient, uniqueName: String): ByteArray? =
        withContext(Dispatchers.IO) { Tasks.await(client.read(uniqueName)) }

    internal suspend fun writeSnapshot(
        activity: Activity,
        client: SnapshotsClient,
        uniqueName: String,
        description: String,
        playedTimeMillis: Long,
        data: ByteArray,
    ): Boolean =
        withContext(Dispatchers.IO) {
            // A write failure is logged and turned into false, so callers check the Boolean
            // instead of catching.
            runCatching { Tasks.await(client.write(uniqueName, description, playedTimeMillis, data)) }
                .onFailure { Timber.tag(TAG).e(it, "Writing snapshot %s failed", uniqueName) }
                .isSuccess
        }

    /** Deletes the backup's manifest and data snapshots; a failure throws. */
    internal suspend fun deleteEntry(activity: Activity, client: SnapshotsClient, entry: BackupHistoryEntry) {
        withContext(Dispatchers.IO) {
            // The manifest is deleted first and its failure throws, leaving the data snapshot in
            // place.
            Tasks.await(client.delete(entry.fileId))
            // A failure to delete the data snapshot is swallowed, so a missing data half does not
            // fail the delete.
            runCatching { Tasks.await(client.delete(dataName(entry.fileId))) }
        }
    }

    /**
     * This is the entry point for the history list's Delete button, which shows the returned
     * message as a toast.
     */
    suspend fun deleteGoogleEntry(activity: Activity, entry: BackupHistoryEntry): BackupResult =
        deleteGoogleEntryBlock(activity, entry)

    /**
     * Forwards to backupDiscardedSaveBlock, whose parameters come in a different order than this
     * signature.
     */
    suspend fun backupDiscardedSave(
        activity: Activity,
        gameSource: GameSource,
        gameId: String,
        gameName: String,
        origin: BackupOrigin,
        authMode: GoogleAuthMode,
        containerHint: Container?,
    ): BackupResult = backupDiscardedSaveBlock(gameSource, gameId, activity, origin, containerHint, gameName, authMode)

    /** Description format: `<ORIGIN>` or `<ORIGIN>|<label>`. */
    internal fun manifestDescription(origin: BackupOrigin, label: String?): String =
        if (label.isNullOrEmpty()) origin.name else "${origin.name}|$label"

    /**
     * substringAfter takes the text after the first '|' and returns the empty default when there
     * is none. So AUTO|Before boss gives Before boss, and AUTO gives null.
     */
    internal fun parseLabelFromDescription(description: String?): String? =
        description?.substringAfter('|', "")?.takeIf { it.isNotEmpty() }

    /** Trims the label, drops control characters and the '|' separator, caps its length; blank gives null. */
    internal fun sanitizeHistoryLabel(label: String): String? =
        label.filter { !it.isISOControl() && it != '|' }.trim().take(MAX_LABEL_LENGTH).trim().takeIf { it.isNotEmpty() }

    internal fun saveSources(container: Container): List<SaveBackupSource> {
        // Saves are read from the Wine user folder under the container root; each folder name in
        // SAVE_FOLDERS becomes both the zip root and the directory it maps to.
        val userDir = File(container.rootDir, ".wine/drive_c/users/xuser")
        return SAVE_FOLDERS.map { SaveBackupSource(it, File(userDir, it)) }
    }

    suspend fun backupSaveToGoogle(
        activity: Activity,
        source: GameSource,
        gameId: String,
        gameName: String,
        origin: BackupOrigin,
        authMode: GoogleAuthMode,
        targetContainer: Container?,
    ): BackupResult {
        // The checks run in order: the local switch first, then the sign-in (which can show UI in
        // INTERACTIVE mode), then the client.
        if (!isDriveConnected(activity.applicationContext)) return BackupResult(false, "Google sync is turned off.")
        if (!ensureAuthenticated(activity, authMode)) return BackupResult(false, "Not signed in to Google Play Games.")
        val client = freshSnapshotsClient(activity) ?: return BackupResult(false, "Google Play Games is unavailable.")
        // With no container there is nothing to zip, so it gets the same no-save message as an
        // empty zip.
        val container = targetContainer
            ?: return BackupResult(false, activity.getString(R.string.cloud_saves_google_backup_no_save))
        // The whole zip is built in memory and written as a single snapshot.
        val zip = ByteArrayOutputStream()
        val stats = withContext(Dispatchers.IO) {
            zipSaves(zip, saveSources(container).map { it.zipRoot to it.dir })
        }
        // A missing folder walks to no files, so a count of 0 means none of the three folders held
        // a file and nothing is written.
        if (stats.first == 0) return BackupResult(false, activity.getString(R.string.cloud_saves_google_backup_no_save))
        val createdAt = System.currentTimeMillis()
        // For example, with a creation time of 1234567890 the snapshots become
        // save_steam_<hash>_1234567890_d and save_steam_<hash>_1234567890_m.
        val base = manifestPrefix(source, buildGameKeyHash(source, gameId)) + createdAt
        val manifest = Manifest(source, gameId, gameName, createdAt, origin, stats.second, stats.first)
        // New backups carry no label; a rename can add one to the description later.
        val description = manifestDescription(origin, null)
        // The data goes first, so a listed manifest always has its data.
        if (!writeSnapshot(activity, client, base + "_d", description, 0L, zip.toByteArray()) ||
            !writeSnapshot(activity, client, base + "_m", description, 0L, manifest.toJson().toByteArray(Charsets.UTF_8))
        ) {
            // The || short-circuits, so the manifest is never written after a failed data write. A
            // failed manifest write leaves the data snapshot in place.
            return BackupResult(false, "Google backup failed.")
        }
        // Pruning is best-effort: a listing failure is logged and the backup still reports
        // success.
        runCatching { pruneGoogle(client, source, gameId) }
            .onFailure { Timber.tag(TAG).w(it, "pruneGoogle: listing old backups failed") }
        return BackupResult(true, "Backed up ${stats.first} file(s) to Google.")
    }

    /** Keeps the newest [MAX_GOOGLE_BACKUPS_PER_GAME] backups of the game. */
    private suspend fun pruneGoogle(client: SnapshotsClient, source: GameSource, gameId: String) {
        val prefix = manifestPrefix(source, buildGameKeyHash(source, gameId))
        // Only manifest names with this game's prefix are counted. Entries past the first
        // MAX_GOOGLE_BACKUPS_PER_GAME in comparator order are removed, so 23 backups lose 3.
        val old = loadAllSnapshotsMetadata(client)
            .filter { it.uniqueName.startsWith(prefix) && it.uniqueName.endsWith("_m") }
            .map { SnapshotMetaSummary(it.uniqueName, it.lastModifiedTimestamp) }
            .sortedWith(PruneGoogleComparator())
            .drop(MAX_GOOGLE_BACKUPS_PER_GAME)
        withContext(Dispatchers.IO) {
            old.forEach { meta ->
                runCatching {
                    // The manifest is deleted before the data. If the manifest delete throws, the
                    // data delete is skipped, the failure is only logged, and the loop moves on to
                    // the next backup.
                    Tasks.await(client.delete(meta.uniqueName))
                    Tasks.await(client.delete(dataName(meta.uniqueName)))
                }.onFailure { Timber.tag(TAG).w(it, "pruneGoogle: could not delete %s", meta.uniqueName) }
            }
        }
    }

    suspend fun restoreFromGoogle(
        activity: Activity,
        entry: BackupHistoryEntry,
        source: GameSource,
        gameId: String,
        targetContainer: Container,
    ): BackupResult =
        try {
            // Restore always uses INTERACTIVE mode, so it may prompt for sign-in.
            if (!ensureAuthenticated(activity, GoogleAuthMode.INTERACTIVE)) {
                BackupResult(false, "Not signed in to Google Play Games.")
            } else {
                val client = freshSnapshotsClient(activity)
                // A null client and a null read both end in the missing-data result.
                val data = client?.let { readSnapshotBytes(it, dataName(entry.fileId)) }
                if (data == null) {
                    BackupResult(false, "Backup data is missing.")
                } else {
                    val count = withContext(Dispatchers.IO) {
                        // Files are written into the target container's folders and overwrite
                        // files with the same path; files that are not in the backup stay
                        // untouched.
                        unzipSaves(ByteArrayInputStream(data), sortedRoots(saveSources(targetContainer)))
                    }
                    BackupResult(true, "Restored $count file(s) from Google.")
                }
            }
        } catch (e: Exception) {
            Timber.tag(TAG).e(e, "restoreFromGoogle failed for $source/$gameId")
            BackupResult(false, "Restore failed: ${e.message}")
        }

    /**
     * For example, save_gog_<hash>_123_m becomes save_gog_<hash>_123_d; a name without _m simply
     * gains _d.
     */
    private fun dataName(manifestName: String): String = manifestName.removeSuffix("_m") + "_d"

    /**
     * unzipSaves uses the first root whose prefix fits, so the order set by this comparator
     * decides which root claims an entry.
     */
    private fun sortedRoots(sources: List<SaveBackupSource>): List<Pair<String, File>> =
        sources.sortedWith(SaveBackupZipRootComparator()).map { it.zipRoot to it.dir }

    /**
     * Zips every file under each root dir as `<zipRoot>/<relative path>`. Returns the number of
     * files and their total size.
     */
    internal fun zipSaves(out: OutputStream, roots: List<Pair<String, File>>): Pair<Int, Long> {
        var count = 0
        var size = 0L
        // Closing the ZipOutputStream also closes out; for the ByteArrayOutputStream used by the
        // backup, this does not affect toByteArray.
        ZipOutputStream(out).use { zos ->
            roots.forEach { (zipRoot, dir) ->
                dir.walkTopDown().filter { it.isFile }.forEach { file ->
                    zos.putNextEntry(ZipEntry("$zipRoot/${file.relativeTo(dir).invariantSeparatorsPath}"))
                    file.inputStream().use { it.copyTo(zos) }
                    zos.closeEntry()
                    count++
                    size += file.length()
                }
            }
        }
        return count to size
    }

    /**
     * Writes each zip entry into the root whose zipRoot it starts with ([roots] longest first).
     * Entries that match no root or leave their root are skipped. Returns the files written.
     */
    internal fun unzipSaves(input: InputStream, roots: List<Pair<String, File>>): Int {
        var count = 0
        ZipInputStream(input).use { zis ->
            while (true) {
                // nextEntry returns null at the end of the archive, which ends the loop.
                val entry = zis.nextEntry ?: break
                if (entry.isDirectory) continue
                // The trailing slash keeps a root such as AppData from matching an entry under
                // AppDataX/.
                val (zipRoot, dir) = roots.firstOrNull { entry.name.startsWith(it.first + "/") } ?: continue
                val target = File(dir, entry.name.removePrefix("$zipRoot/"))
                // Canonical paths resolve .. and links, so an entry like Documents/../../x
                // resolves outside dir and is skipped, as is an entry that resolves to dir itself.
                if (!target.canonicalPath.startsWith(dir.canonicalPath + File.separator)) continue
                // Missing parent folders are created so that nested save paths restore.
                target.parentFile?.mkdirs()
                // ZipInputStream stops reading at the end of the current entry, so copyTo writes
                // only this file's bytes.
                target.outputStream().use { zis.copyTo(it) }
                count++
            }
        }
        return count
    }
}
