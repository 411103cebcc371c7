/*
 * Runs one smart sync pass while holding the shared syncMutex. It reads local and remote payloads,
 * restores stores from the remote only when asked, and rehydrates any restored stores. It then
 * re-reads local state to build the summary.
 */
package com.caltania.cmod.feature.sync.google

import android.app.Activity
import kotlinx.coroutines.sync.withLock
import timber.log.Timber

internal suspend fun performSmartSyncBody(
    activity: Activity,
    preferRestoreForMissingStores: Boolean,
): CloudSyncManager.SyncSummary {
    CloudSyncManager.syncMutex.withLock {
        val localPayload = CloudSyncManager.collectLocalPayload(activity)
        val remoteDownload = CloudSyncManager.readRemotePayload(activity)
        val remotePayload = remoteDownload.payload
        Timber.tag("CloudSyncManager").i(
            "performSmartSync localStores=%s remoteStores=%s preferRestore=%s",
            localPayload.stores.keys,
            remotePayload?.stores?.keys ?: emptySet<String>(),
            preferRestoreForMissingStores,
        )

        // When the caller did not ask for a restore, or no remote payload was read, this is an
        // empty set and nothing is restored.
        val restoredStores =
            if (!preferRestoreForMissingStores || remotePayload == null) {
                emptySet()
            } else {
                CloudSyncManager.restoreMissingStores(activity, remotePayload)
            }
        if (restoredStores.isNotEmpty()) {
            CloudSyncManager.rehydrateRestoredStores(activity, restoredStores)
        }

        // Collected again so localStores includes stores restored above, not the earlier snapshot.
        val refreshedLocal = CloudSyncManager.collectLocalPayload(activity)
        // The timestamp prefers the download's lastModifiedTime, then the payload's createdAt, and
        // is null if both are absent.
        return CloudSyncManager.SyncSummary(
            restoredStores = restoredStores,
            localStores = refreshedLocal.stores.keys,
            remoteStores = remotePayload?.stores?.keys ?: emptySet(),
            lastSavesBackupUpdatedAtMs = remoteDownload.lastModifiedTime ?: remotePayload?.createdAt,
        )
    }
}
