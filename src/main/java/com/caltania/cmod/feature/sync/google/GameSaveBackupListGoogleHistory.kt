/*
 * Lists the Google Play Games backups for one game by loading every snapshot's metadata, keeping
 * the manifest snapshots under that game's prefix and turning each readable manifest into a
 * BackupHistoryEntry. A missing Drive connection, failed sign-in or unavailable snapshots client
 * ends the call early with an empty list. Entries are sorted by
 * BackupHistoryEntryTimestampComparator and capped at 100. Any exception is logged and also yields
 * an empty list, so callers cannot tell a failure from having no backups.
 */
package com.caltania.cmod.feature.sync.google

import android.app.Activity
import com.caltania.cmod.feature.sync.google.GameSaveBackupManager.BackupHistoryEntry
import com.caltania.cmod.feature.sync.google.GameSaveBackupManager.BackupStorage
import com.caltania.cmod.feature.sync.google.GameSaveBackupManager.Manifest
import timber.log.Timber

internal suspend fun GameSaveBackupManager.listGoogleHistory(
    activity: Activity,
    authMode: GoogleAuthMode,
    gameSource: GameSaveBackupManager.GameSource,
    gameId: String,
): List<GameSaveBackupManager.BackupHistoryEntry> {
    return try {
        if (!isDriveConnected(activity.applicationContext)) return emptyList()
        if (!ensureAuthenticated(activity, authMode)) return emptyList()
        val client = freshSnapshotsClient(activity) ?: return emptyList()
        val gameKeyHash = buildGameKeyHash(gameSource, gameId)
        val targetPrefix = manifestPrefix(gameSource, gameKeyHash)
        val allMetas = loadAllSnapshotsMetadata(client)
        // Only snapshots whose unique name starts with this game's prefix and ends with "_m" count
        // as manifests; every other snapshot is ignored.
        allMetas.filter { it.uniqueName.startsWith(targetPrefix) && it.uniqueName.endsWith("_m") }
            .mapNotNull {
                // A manifest that cannot be read or parsed is dropped from the list rather than
                // failing the whole call.
                val bytes = readSnapshotBytes(client, it.uniqueName) ?: return@mapNotNull null
                val manifest = Manifest.fromJson(String(bytes, Charsets.UTF_8)) ?: return@mapNotNull null
                // The snapshot's unique name becomes fileId, which renameGoogleEntry later reads
                // back. A negative uncompressedSize is shown as 0.
                BackupHistoryEntry(
                    it.uniqueName,
                    "",
                    manifest.createdAtMs,
                    manifest.origin,
                    manifest.uncompressedSize.coerceAtLeast(0L),
                    parseLabelFromDescription(it.description),
                    BackupStorage.GOOGLE,
                )
            }
            .sortedWith(BackupHistoryEntryTimestampComparator())
            .take(100)
    } catch (e: Exception) {
        Timber.tag("GameSaveBackup")
            .e(e, "listGoogleHistory failed for $gameSource/$gameId")
        emptyList()
    }
}
