package com.caltania.cmod.feature.steamcloudsync

import android.content.Context
import com.caltania.cmod.runtime.container.Container
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.sync.withLock
import timber.log.Timber

/**
 * Captures a cloud snapshot for [appId] while holding the per-app mutex.
 *
 * @return `true` on success, `false` if the capture throws.
 */
internal suspend fun SteamSaveSnapshotManager.captureCloudSnapshot(
    appId: Int,
    context: Context,
    containerHint: Container?,
): Boolean {
    return try {
        // Every entry point takes mutexFor(appId), so this capture never overlaps a record,
        // listing or rename for the same app.
        mutexFor(appId).withLock {
            captureCloudSnapshotLocked(context, appId, containerHint)
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // Any thrown failure is logged and turned into false, so callers never see the exception.
        Timber.tag("SteamSaveSnapshot").e(e, "captureCloudSnapshot: outer failure for appId=%d", appId)
        false
    }
}
