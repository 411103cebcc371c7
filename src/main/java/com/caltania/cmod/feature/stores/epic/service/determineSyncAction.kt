/*
 * Picks one SyncAction for a game's save files by comparing local saves with the game's cloud
 * saves. Explicit "download" or "upload" requests return at once. Otherwise it checks whether
 * local files and cloud files exist, and only when both do, compares the newest local file time,
 * the latest cloud manifest time and the stored last-sync time. The "exit_upload" mode suppresses
 * downloads, "probe" mode suppresses the upload fallback when listing fails, and any exception
 * yields NONE.
 */
package com.caltania.cmod.feature.stores.epic.service

import android.content.Context
import android.util.Log
import com.caltania.cmod.feature.stores.epic.data.EpicGame
import timber.log.Timber

/** Decides whether local and cloud saves should be uploaded, downloaded, left alone or flagged as a conflict. */
internal suspend fun determineSyncAction(
    preferredAction: String,
    context: Context,
    game: EpicGame,
    accountId: String,
    targetContainerId: Int?,
): SyncAction {
    return try {
        // In this mode the cloud-only branch and the final check turn every result other than
        // UPLOAD into NONE.
        val exitUploadOnly = preferredAction.equals("exit_upload", ignoreCase = true)
        val probeOnly = preferredAction.equals("probe", ignoreCase = true)

        when {
            preferredAction.equals("download", ignoreCase = true) -> return SyncAction.DOWNLOAD
            preferredAction.equals("upload", ignoreCase = true) -> return SyncAction.UPLOAD
        }

        val saveDir = resolveSaveDirectory(context, game, accountId, targetContainerId)
        val hasLocalFiles = hasAnySaveFile(saveDir)

        val cloudSavesResult = listCloudSaves(game.appName, context)

        if (cloudSavesResult.isFailure) {
            Timber.tag("Epic").w("[Cloud Saves] Failed to list cloud saves")
            // Without a cloud listing, local files alone decide: a non-probe call with local saves
            // uploads, and every other case does nothing.
            return if (probeOnly) SyncAction.NONE else if (hasLocalFiles) SyncAction.UPLOAD else SyncAction.NONE
        }

        val cloudSaves = cloudSavesResult.getOrThrow()
        val hasCloudFiles = cloudSaves.files.isNotEmpty()

        when {
            hasLocalFiles && !hasCloudFiles -> return SyncAction.UPLOAD
            !hasLocalFiles && hasCloudFiles -> return if (exitUploadOnly) SyncAction.NONE else SyncAction.DOWNLOAD
            !hasLocalFiles && !hasCloudFiles -> return SyncAction.NONE
            // Both exist, need to compare timestamps - parse manifest first
        }

        // Compare timestamps using the latest cloud manifest
        val latestManifest = findLatestManifest(cloudSaves.files)

        // Cloud files exist but none is a manifest, so there is no cloud time to compare and the
        // local saves are pushed.
        if (latestManifest == null) {
            Timber.tag("Epic").w("[Cloud Saves] No manifest in cloud, will upload")
            return SyncAction.UPLOAD
        }

        val (_, manifestInfo) = latestManifest
        val cloudTimestamp = manifestInfo.lastModified
        val cloudTimestampMs = parseManifestTimestamp(latestManifest.first, manifestInfo)
        val lastSyncTimestampRaw = getSyncTimestamp(context, game.id)
        // A missing stored time, or one that parses to zero or less, counts as no previous sync.
        val lastSyncTimestampMs =
            lastSyncTimestampRaw
                ?.let { parseTimestamp(it) }
                ?.takeIf { it > 0L }
        val localLatest = newestLocalSaveTimestamp(saveDir)

        Timber.tag("Epic").d(
            "[Cloud Saves] Timestamp compare: local=${formatTimestampForLog(localLatest)}, " +
                "cloud=${formatTimestampForLog(cloudTimestampMs)} (${cloudTimestamp}), " +
                "lastSync=${formatTimestampForLog(lastSyncTimestampMs)}",
        )

        Log.i(
            "EpicCloudSaves",
            "Timestamp compare appId=${game.id} local=${formatTimestampForLog(localLatest)} " +
                "cloud=${formatTimestampForLog(cloudTimestampMs)} remoteLastModified=$cloudTimestamp " +
                "lastSync=${formatTimestampForLog(lastSyncTimestampMs)} " +
                "newestLocalFile=${newestLocalSaveFile(saveDir)?.absolutePath}",
        )

        fun localChangedSince(lastSync: Long?): Boolean = timestampChangedSince(localLatest, lastSync)

        fun cloudChangedSince(lastSync: Long?): Boolean = timestampChangedSince(cloudTimestampMs, lastSync)

        var resolvedAction =
            when {
                // The closeness check runs before the last-sync checks, so matching times give
                // NONE even with no sync history, while differing times without history give
                // CONFLICT.
                localLatest == null -> SyncAction.DOWNLOAD
                // Timestamps close enough to each other count as already in sync
                timestampsAreClose(localLatest, cloudTimestampMs) -> SyncAction.NONE
                lastSyncTimestampMs == null -> SyncAction.CONFLICT
                // Both sides are checked against the same last-sync time; if both changed, neither
                // copy can be chosen automatically, so the result is CONFLICT.
                localChangedSince(lastSyncTimestampMs) && cloudChangedSince(lastSyncTimestampMs) -> SyncAction.CONFLICT
                localChangedSince(lastSyncTimestampMs) -> SyncAction.UPLOAD
                cloudChangedSince(lastSyncTimestampMs) -> SyncAction.DOWNLOAD
                else -> SyncAction.NONE
            }

        if (exitUploadOnly && resolvedAction != SyncAction.UPLOAD) {
            resolvedAction = SyncAction.NONE
        }

        Log.i("EpicCloudSaves", "Sync action appId=${game.id}: $resolvedAction")
        return resolvedAction
    } catch (e: Exception) {
        // Any failure, including one from the file and cloud helpers, ends in NONE so callers take
        // no sync step.
        Timber.tag("Epic").e(e, "[Cloud Saves] Error determining sync action")
        SyncAction.NONE
    }
}
