/*
 * Sends a cloud-save download to the helper for the game's store and turns each store's result
 * into one Boolean. Any exception is logged and becomes false.
 */
package com.caltania.cmod.feature.sync

import android.content.Context
import com.caltania.cmod.feature.steamcloudsync.SteamCloudSyncHelper
import com.caltania.cmod.feature.stores.epic.service.EpicCloudSavesManager
import com.caltania.cmod.feature.stores.epic.service.SyncAction
import com.caltania.cmod.feature.stores.gog.service.GOGService
import com.caltania.cmod.feature.sync.google.GameSaveBackupManager.GameSource
import com.caltania.cmod.runtime.container.Shortcut
import timber.log.Timber

/** Brings a game's saves down from its store's cloud. */
object CloudSyncHelper {
    /** False for custom games (no store), when the store is unreachable, or on any failure. */
    suspend fun downloadCloudSaves(context: Context, source: GameSource, gameId: String, shortcut: Shortcut?): Boolean =
        try {
            // Null when there is no shortcut or the shortcut has no container; GOG and Epic
            // receive it as it is.
            val containerId = shortcut?.container?.id
            when (source) {
                // Steam and Epic need a numeric id, so a non-numeric gameId gives false without
                // calling the store.
                GameSource.STEAM ->
                    gameId.toIntOrNull()?.let { SteamCloudSyncHelper.downloadCloudFiles(context, it, shortcut?.container, "") } ?: false
                GameSource.GOG -> GOGService.syncCloudSaves(context, gameId, "download", containerId)
                // Epic counts as done only when the action taken is DOWNLOAD; any other SyncAction
                // gives false.
                GameSource.EPIC ->
                    gameId.toIntOrNull()?.let { EpicCloudSavesManager.syncCloudSaves(context, it, "download", containerId) == SyncAction.DOWNLOAD } ?: false
                GameSource.CUSTOM -> false
            }
        } catch (e: Exception) {
            Timber.tag("CloudSyncHelper").e(e, "downloadCloudSaves failed for %s/%s", source, gameId)
            false
        }
}
