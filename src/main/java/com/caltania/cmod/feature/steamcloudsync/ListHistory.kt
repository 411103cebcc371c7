/*
 * Lists an app's snapshot history: under the app's mutex it removes partial entries, prunes, then
 * maps the remaining on-disk metadata into backup history entries.
 */
package com.caltania.cmod.feature.steamcloudsync

import android.content.Context
import com.caltania.cmod.feature.sync.google.GameSaveBackupManager
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.sync.withLock
import timber.log.Timber

internal suspend fun SteamSaveSnapshotManager.listHistory(appId: Int, context: Context): List<GameSaveBackupManager.BackupHistoryEntry> {
    return try {
        // Capture and rename take the same per-app mutex, so this cleanup cannot run alongside
        // them for this app.
        mutexFor(appId).withLock {
            // Clean up partial entries and prune before listing what's on disk.
            cleanupPartialEntries(context, appId)
            pruneSnapshotsInternal(context, appId, null)
            listEntriesInternal(context, appId).map { it.toBackupHistoryEntry() }
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Timber.tag("SteamSaveSnapshot").e(e, "listHistory failed for appId=%d", appId)
        // Any other failure looks the same to callers as having no snapshots.
        emptyList()
    }
}
