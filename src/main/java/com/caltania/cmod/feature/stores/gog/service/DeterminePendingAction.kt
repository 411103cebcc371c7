/*
 * Works out which cloud-save sync action a GOG game currently needs, merging the decision for each
 * of its save directories into one result. A result other than NONE needs a running GOGService,
 * stored credentials, a matching game row and resolvable save directories. Each directory is
 * checked by GOGCloudSavesManager against its own last recorded sync timestamp. Any exception is
 * logged and reported as NONE.
 */
package com.caltania.cmod.feature.stores.gog.service

import android.content.Context
import com.caltania.cmod.feature.stores.steam.utils.ContainerUtils
import timber.log.Timber

/**
 * Check if there's already a pending sync action for this game.
 * Returns NONE if not logged in or no game data.
 */
internal suspend fun determinePendingAction(context: Context, appId: String, targetContainerId: Int?, preferredAction: String): GOGCloudSavesManager.SyncAction {
    try {
        val activeInstance = GOGService.getInstance() ?: return GOGCloudSavesManager.SyncAction.NONE
        if (!GOGAuthManager.hasStoredCredentials(context)) return GOGCloudSavesManager.SyncAction.NONE

        // Accepts ids with or without the prefix, matched ignoring case: "1234" becomes
        // "GOG_1234", while "gog_1234" is kept unchanged.
        val normalizedId = if (appId.startsWith("GOG_", ignoreCase = true)) appId else "GOG_$appId"
        val gameId = ContainerUtils.extractGameIdFromContainerId(normalizedId).toString()
        val game = activeInstance.gogManager.getGameFromDbById(gameId) ?: return GOGCloudSavesManager.SyncAction.NONE
        val resolved = activeInstance.gogManager.getSaveDirectoryPath(context, normalizedId, game.title, targetContainerId)
        val saveDirInfos = resolved

        // A null directory list means no save locations could be resolved, so there is nothing to
        // sync.
        if (saveDirInfos == null) return GOGCloudSavesManager.SyncAction.NONE

        val cloudSavesManager = GOGCloudSavesManager(context)
        val actions = saveDirInfos.map { dirInfo ->
            val timestampStr = activeInstance.gogManager.getCloudSaveSyncTimestamp(normalizedId, dirInfo.name)
            // A missing or non-numeric timestamp becomes 0 and is passed to determineSyncAction as
            // lastSyncTimestamp.
            val lastSyncTimestamp = timestampStr.toLongOrNull() ?: 0L
            cloudSavesManager.determineSyncAction(
                resolvedPath = dirInfo.location,
                dirname = dirInfo.name,
                clientId = dirInfo.clientId,
                clientSecret = dirInfo.clientSecret,
                lastSyncTimestamp = lastSyncTimestamp,
                preferredAction = preferredAction,
            )
        }
        // Precedence is CONFLICT, then UPLOAD, then DOWNLOAD: for example [DOWNLOAD, UPLOAD]
        // yields UPLOAD. An empty list of directories yields NONE.
        return when {
            actions.any { it == GOGCloudSavesManager.SyncAction.CONFLICT } -> GOGCloudSavesManager.SyncAction.CONFLICT
            actions.any { it == GOGCloudSavesManager.SyncAction.UPLOAD } -> GOGCloudSavesManager.SyncAction.UPLOAD
            actions.any { it == GOGCloudSavesManager.SyncAction.DOWNLOAD } -> GOGCloudSavesManager.SyncAction.DOWNLOAD
            else -> GOGCloudSavesManager.SyncAction.NONE
        }
    } catch (e: Exception) {
        Timber.tag("GOG").w(e, "[Cloud Saves] determinePendingAction failed for $appId")
        return GOGCloudSavesManager.SyncAction.NONE
    }
}
