/*
 * Backs up a Steam game's save before it is discarded. A local snapshot is recorded first, then
 * the save is mirrored to Google, and the two outcomes are merged into one BackupResult. Success
 * from either backend counts as success, and Google's message wins when both succeed. Any
 * Exception thrown along the way ends in a failed result rather than reaching the caller.
 */
package com.caltania.cmod.feature.sync.google

import android.app.Activity
import com.caltania.cmod.feature.steamcloudsync.SteamSaveSnapshotManager
import com.caltania.cmod.feature.steamcloudsync.recordSnapshot
import com.caltania.cmod.runtime.container.Container
import timber.log.Timber

internal suspend fun backupDiscardedSaveBlock(
    gameSource: GameSaveBackupManager.GameSource,
    gameId: String,
    activity: Activity,
    origin: GameSaveBackupManager.BackupOrigin,
    containerHint: Container?,
    gameName: String,
    authMode: GoogleAuthMode,
): GameSaveBackupManager.BackupResult {
    return try {
        // Non-Steam sources are refused with a failed result, so the steps below only ever see
        // Steam games.
        if (gameSource != GameSaveBackupManager.GameSource.STEAM) {
            return GameSaveBackupManager.BackupResult(false, "Google save backups are disabled.")
        }
        // The gameId must parse as an Int Steam appId; a non-numeric id returns failure before any
        // snapshot is attempted.
        val appId = gameId.toIntOrNull()
            ?: return GameSaveBackupManager.BackupResult(false, "Invalid Steam appId for snapshot.")
        // Snapshot locally first. Always attempted.
        val localOk = SteamSaveSnapshotManager.recordSnapshot(
            appId,
            activity.applicationContext,
            origin,
            containerHint,
        )
        // Then mirror the save to Google.
        val googleResult = runCatching {
            GameSaveBackupManager.backupSaveToGoogle(
                activity,
                gameSource,
                gameId,
                gameName,
                origin,
                authMode,
                targetContainer = containerHint,
            )
        }.getOrElse { e ->
            Timber.tag("GameSaveBackup").w(e, "Google mirror of kept save failed for $gameId")
            // A throwing Google call is turned into a failed result here, so the local snapshot
            // outcome can still decide overall success; the exception message, or a fallback,
            // becomes the result message.
            GameSaveBackupManager.BackupResult(false, e.message ?: "Google backup failed.")
        }
        if (googleResult.success) {
            GameSaveBackupManager.BackupResult(true, googleResult.message)
        } else if (localOk) {
            GameSaveBackupManager.BackupResult(true, "Local snapshot captured.")
        } else {
            // Neither backend stored anything: a local-origin save with
            // nothing to snapshot still counts as success.
            if (origin == GameSaveBackupManager.BackupOrigin.LOCAL) {
                GameSaveBackupManager.BackupResult(true, "No local save files found to snapshot.")
            } else {
                GameSaveBackupManager.BackupResult(false, googleResult.message)
            }
        }
    } catch (e: Exception) {
        Timber.tag("GameSaveBackup").e(e, "backupDiscardedSave failed for $gameSource/$gameId")
        GameSaveBackupManager.BackupResult(false, "Failed to back up save: ${e.message}")
    }
}
