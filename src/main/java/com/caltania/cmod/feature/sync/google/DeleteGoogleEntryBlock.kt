/*
 * Deletes one backup history entry from Google Play Games. It signs in interactively, then gets a
 * fresh snapshots client, then deletes the entry. Each stopping point maps to a failed
 * BackupResult with a user-facing message.
 */
package com.caltania.cmod.feature.sync.google

import android.app.Activity
import timber.log.Timber

internal suspend fun deleteGoogleEntryBlock(
    activity: Activity,
    entry: GameSaveBackupManager.BackupHistoryEntry,
): GameSaveBackupManager.BackupResult {
    return try {
        if (!GameSaveBackupManager.ensureAuthenticated(activity, GoogleAuthMode.INTERACTIVE)) {
            return GameSaveBackupManager.BackupResult(false, "Not signed in to Google Play Games.")
        }
        val client = GameSaveBackupManager.freshSnapshotsClient(activity)
            ?: return GameSaveBackupManager.BackupResult(false, "Google Play Games is unavailable.")
        // Success below only means deleteEntry returned without throwing; any Exception becomes a
        // "Delete failed" result.
        GameSaveBackupManager.deleteEntry(activity, client, entry)
        GameSaveBackupManager.BackupResult(true, "Backup deleted.")
    } catch (e: Exception) {
        Timber.tag("GameSaveBackup").e(e, "deleteGoogleEntry failed")
        GameSaveBackupManager.BackupResult(false, "Delete failed: ${e.message}")
    }
}
