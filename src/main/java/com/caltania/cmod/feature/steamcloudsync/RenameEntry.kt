/*
 * Renames a stored snapshot by rewriting the label in its metadata.json under the per-app mutex,
 * and reports the outcome as a BackupResult with a user-facing message instead of throwing.
 */
package com.caltania.cmod.feature.steamcloudsync

import android.content.Context
import com.caltania.cmod.feature.sync.google.GameSaveBackupManager
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.sync.withLock
import timber.log.Timber
import java.io.File

internal suspend fun SteamSaveSnapshotManager.renameEntry(
    appId: Int,
    entryId: String,
    context: Context,
    newLabel: String,
): GameSaveBackupManager.BackupResult {
    return try {
        mutexFor(appId).withLock {
            val metaFile = File(entryDir(context, appId, entryId), "metadata.json")
            // When readMetadata yields null, the lock block ends early with a failure result and
            // nothing is written.
            val meta = readMetadata(metaFile)
                ?: return@withLock GameSaveBackupManager.BackupResult(false, "Snapshot metadata is missing.")
            val cleanLabel = GameSaveBackupManager.sanitizeHistoryLabel(newLabel)
            val updated = meta.copy(label = cleanLabel)
            writeMetadataAtomic(metaFile, updated)
            // A label that sanitizes to null or empty counts as a clear, so the message reads
            // "Label cleared." rather than "Renamed."
            GameSaveBackupManager.BackupResult(
                true,
                if (cleanLabel.isNullOrEmpty()) "Label cleared." else "Renamed.",
            )
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Timber.tag("SteamSaveSnapshot").e(e, "renameEntry failed for appId=%d entry=%s", appId, entryId)
        // Other errors, such as a failing metadata write, become a failure result carrying the
        // exception message.
        GameSaveBackupManager.BackupResult(false, "Rename failed: ${e.message}")
    }
}
