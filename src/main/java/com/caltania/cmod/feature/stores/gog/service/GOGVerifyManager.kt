/*
 * Checks an installed game against the build its folder records, and fetches again every file that
 * differs. It does this by running the download manager's install in onlyChanged mode, pinned to
 * that build id, with the DLCs the library marks installed.
 */
package com.caltania.cmod.feature.stores.gog.service

import android.content.Context
import com.caltania.cmod.feature.stores.steam.data.DownloadInfo
import java.io.File

/** Checks an installed game's files against its build and fetches again the ones that differ. */
class GOGVerifyManager(
    private val gogDownloadManager: GOGDownloadManager,
    private val gogManager: GOGManager,
    private val context: Context,
) {
    suspend fun verifyGameFiles(gameId: String, installDir: File, downloadInfo: DownloadInfo, language: String): Result<Unit> =
        runCatching {
            // Without a build id file, latestBuild receives null, and the check runs against the
            // newest build rather than the installed one.
            val buildId = File(installDir, GOGDownloadManager.BUILD_ID_FILE).takeIf { it.isFile }?.readText()
            val build = gogManager.latestBuild(gameId, buildId)
            val manifest = gogDownloadManager.apiClient.getBuildManifest(build).getOrThrow()
            val dlcIds = gogManager.installedDlcIds(manifest).toList()
            downloadInfo.updateStatusMessage("Verifying files")
            gogDownloadManager.installFiles(gameId, installDir, language, dlcIds, downloadInfo, onlyChanged = true, buildId = build.buildId)
                .getOrThrow()
        }
}
