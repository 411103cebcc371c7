/*
 * Decides whether an installed game lags behind GOG's newest Windows build, and brings it up to
 * date by fetching only the files that differ. checkForUpdate compares the build id stored in the
 * install folder with latestBuild. For a Gen2 build it loads every depot manifest and counts the
 * files that fileMatches rejects, while a Gen1 build is reported as updatable without any sizes.
 * GOGService calls updateGame for an UPDATE task.
 */
package com.caltania.cmod.feature.stores.gog.service

import android.content.Context
import com.caltania.cmod.feature.stores.gog.api.GOGApiClient
import com.caltania.cmod.feature.stores.gog.api.GOGManifestParser
import com.caltania.cmod.feature.stores.steam.data.DownloadInfo
import com.caltania.cmod.feature.stores.steam.utils.PrefManager
import java.io.File

/** Compares an install with the newest build and brings it up to date. */
class GOGUpdateManager(
    private val gogDownloadManager: GOGDownloadManager,
    private val gogManager: GOGManager,
    private val apiClient: GOGApiClient,
    private val parser: GOGManifestParser,
    private val context: Context,
) {
    /** The build an install holds, or null when it was not installed by the app. */
    fun installedBuildId(installDir: File): String? =
        File(installDir, GOGDownloadManager.BUILD_ID_FILE).takeIf { it.isFile }?.readText()

    /**
     * A missing build id file gives a null current id, which never equals a build id, so such an
     * install always reports an update.
     */
    suspend fun checkForUpdate(gameId: String): GOGUpdateInfo {
        val game = gogManager.getGameFromDbById(gameId)
            ?: return GOGUpdateInfo(message = "Game not found")
        if (!game.isInstalled) return GOGUpdateInfo(message = "Game is not installed")
        val installDir = File(game.installPath)
        val current = installedBuildId(installDir)
        val latest = gogManager.latestBuild(gameId)
        if (current == latest.buildId) {
            return GOGUpdateInfo(currentBuildId = current, latestBuildId = latest.buildId, latestVersionName = latest.versionName, message = "Up to date")
        }
        val manifest = apiClient.getBuildManifest(latest).getOrThrow()
        if (latest.generation == 1) {
            // Gen1 manifests are not compared file by file: the update fetches what differs.
            return GOGUpdateInfo(true, current, latest.buildId, latest.versionName, message = "Update available: ${latest.versionName}")
        }
        val ids = setOf(gameId) + gogManager.installedDlcIds(manifest)
        // Depots are picked in the container language, not the language the game was installed in.
        val changed = parser.filterDepots(manifest, PrefManager.containerLanguage, ids).flatMap { depot ->
            apiClient.fetchDepotManifest(depot.manifest).getOrThrow().files
        }.filterNot { gogDownloadManager.fileMatches(installDir, it) }
        // The download size counts each chunk once, by its compressed MD5. For example, two
        // changed files that share one 1 MB chunk add 1 MB, not 2 MB.
        return GOGUpdateInfo(
            hasUpdate = true,
            currentBuildId = current,
            latestBuildId = latest.buildId,
            latestVersionName = latest.versionName,
            downloadSize = changed.flatMap { it.chunks }.distinctBy { it.compressedMd5 }.sumOf { it.compressedSize },
            changedFileCount = changed.size,
            message = "Update available: ${latest.versionName}",
        )
    }

    /** Fetches the files that differ from the newest build. */
    suspend fun updateGame(gameId: String, installDir: File, downloadInfo: DownloadInfo, language: String): Result<Unit> =
        runCatching {
            // The installed DLCs are read from the new manifest, so their changed files come along
            // with the game's.
            val manifest = apiClient.getBuildManifest(gogManager.latestBuild(gameId)).getOrThrow()
            val dlcIds = gogManager.installedDlcIds(manifest).toList()
            gogDownloadManager.installFiles(gameId, installDir, language, dlcIds, downloadInfo, onlyChanged = true).getOrThrow()
        }
}
