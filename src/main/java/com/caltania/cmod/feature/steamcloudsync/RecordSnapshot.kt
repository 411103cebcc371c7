package com.caltania.cmod.feature.steamcloudsync

import android.content.Context
import com.caltania.cmod.feature.sync.google.GameSaveBackupManager
import com.caltania.cmod.runtime.container.Container
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.sync.withLock
import timber.log.Timber

/**
 * Wraps the inner capture flow in the per-appId mutex. Returns the
 * result of [captureSnapshotLocked], or `false` if it throws.
 */
internal suspend fun SteamSaveSnapshotManager.recordSnapshot(
    appId: Int,
    context: Context,
    origin: GameSaveBackupManager.BackupOrigin,
    containerHint: Container?,
): Boolean {
    return try {
        // Shares the per-app lock with listHistory and renameEntry, so pruning or label edits
        // never interleave with a capture.
        mutexFor(appId).withLock {
            captureSnapshotLocked(context, appId, origin, containerHint)
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Timber.tag("SteamSaveSnapshot").e(e, "recordSnapshot: outer failure for appId=%d", appId)
        // Failures are logged and reported as false.
        false
    }
}
