package com.caltania.cmod.feature.stores.steam.service

import android.content.Context

import com.caltania.cmod.app.PluviaApp
import com.caltania.cmod.feature.steamcloudsync.SteamAutoCloud
import com.caltania.cmod.feature.stores.steam.service.SteamService.CloudConflictSnapshot
import com.caltania.cmod.feature.stores.steam.enums.PathType
import com.caltania.cmod.feature.stores.steam.utils.PrefManager

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

import timber.log.Timber

suspend fun SteamService.Companion.fetchCloudConflictSnapshot(
    appId: Int,
    context: Context? = null,
): CloudConflictSnapshot? = withContext(Dispatchers.IO) {
    val localCN = instance?.changeNumbersDao?.getByAppId(appId)?.changeNumber

    // Wait up to 5 seconds for a logged-in wn-steam session
    val deadline = System.currentTimeMillis() + 5_000L
    // The loop leaves early once a session exists and the user is logged in. After five
    // seconds it continues anyway, and a missing list then yields null.
    while (System.currentTimeMillis() < deadline) {
        val wnSession = withWnSession { it }
        if (wnSession != null && _isLoggedInFlow.value) break
        delay(250)
    }

    val wnJson = withWnSession { session ->
        withContext(Dispatchers.IO) {
            session.getCloudFileList(appId)
        }
    }

    if (wnJson != null) {
        try {
            val cloudFileList = SteamAutoCloud.parseCloudFileChangeList(wnJson)
            // A missing local change number counts as a mismatch, so never-synced apps
            // always go through the content check.
            val cnMismatch = localCN == null || cloudFileList.currentChangeNumber != localCN

            val latestRemoteTimestamp = cloudFileList.files
                .filter(SteamAutoCloud.CloudFileInfo::isPersisted)
                .mapNotNull { file -> file.timestamp.takeIf { it > 0L } }
                .maxOrNull()

            // Matching change numbers skip the per-file content comparison entirely and
            // report no mismatch.
            if (!cnMismatch) {
                return@withContext CloudConflictSnapshot(
                    contentMismatch = false,
                    latestRemoteTimestamp = latestRemoteTimestamp,
                )
            }

            // Without any context, local files cannot be located, so the content is
            // treated as differing.
            val resolvedContext: Context? = context ?: PluviaApp.getInstance()
            val contentDiffers = resolvedContext?.let { ctx ->
                val accountId = getUserSteamId()?.accountID
                    ?: PrefManager.steamUserAccountId.toLong()
                val absPathMaker: (String) -> String = { prefix ->
                    PathType.from(prefix).toAbsPath(ctx, appId, accountId)
                }
                SteamAutoCloud.cloudContentDiffersFromLocal(
                    cloudFileList,
                    absPathMaker,
                    getAppInfoOf(appId),
                )
            } ?: true

            Timber.i(
                "cloud conflict snapshot via wn-steam-client: app=$appId " +
                    "cnMismatch=$cnMismatch contentDiffers=$contentDiffers " +
                    "files=${cloudFileList.files.size}",
            )

            CloudConflictSnapshot(
                contentMismatch = contentDiffers,
                latestRemoteTimestamp = latestRemoteTimestamp,
            )
        } catch (e: Exception) {
            // A parse failure returns null, the same as when no file list is available.
            Timber.e(e, "Failed to parse Steam cloud conflict snapshot for appId=$appId")
            null
        }
    } else {
        null
    }
}

/**
 * Query the cloud file list JSON for an app via the wn-steam session.
 */
private suspend fun SteamService.Companion.fetchCloudFileListJson(appId: Int): String? {
    return withWnSession { session ->
        withContext(Dispatchers.IO) {
            session.getCloudFileList(appId)
        }
    }
}
