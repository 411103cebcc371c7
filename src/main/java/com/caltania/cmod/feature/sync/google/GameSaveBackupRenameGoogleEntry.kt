/*
 * Relabels a Google backup: it reads the entry's manifest snapshot, builds a new description from
 * the manifest's origin and the sanitized label, then writes the same bytes back under the same
 * snapshot name. Every outcome, including a caught exception, comes back as a BackupResult with a
 * user-facing message.
 */
package com.caltania.cmod.feature.sync.google

import android.app.Activity
import com.caltania.cmod.feature.sync.google.GameSaveBackupManager.BackupHistoryEntry
import com.caltania.cmod.feature.sync.google.GameSaveBackupManager.BackupResult
import com.caltania.cmod.feature.sync.google.GameSaveBackupManager.Manifest
import timber.log.Timber

internal suspend fun GameSaveBackupManager.renameGoogleEntry(
    activity: Activity,
    entry: BackupHistoryEntry,
    newLabel: String,
): BackupResult {
    return try {
        // Sign-in is always interactive here, whereas listing uses the mode its caller passes.
        if (!ensureAuthenticated(activity, GoogleAuthMode.INTERACTIVE)) {
            return BackupResult(false, "Not signed in to Google Play Games.")
        }
        val client = freshSnapshotsClient(activity)
            ?: return BackupResult(false, "Google Play Games is unavailable.")
        val bytes = readSnapshotBytes(client, entry.fileId)
            ?: return BackupResult(false, "Backup manifest is missing.")
        val manifest = Manifest.fromJson(String(bytes, Charsets.UTF_8))
            ?: return BackupResult(false, "Backup manifest is unreadable.")
        val cleanLabel = sanitizeHistoryLabel(newLabel)
        val description = manifestDescription(manifest.origin, cleanLabel)
        // The manifest bytes are written back unchanged, so only the snapshot description changes.
        val update = writeSnapshot(activity, client, entry.fileId, description, 0L, bytes)
        BackupResult(update, if (update) "Label updated." else "Rename failed.")
    } catch (e: Exception) {
        Timber.tag("GameSaveBackup")
            .e(e, "renameGoogleEntry failed")
        BackupResult(false, "Rename failed: ${e.message}")
    }
}
