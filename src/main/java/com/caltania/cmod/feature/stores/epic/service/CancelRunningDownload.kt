/*
 * Cleans up after a cancelled Epic download. run waits on the transfer, uses resolveInstallDir to
 * pick a folder, and then either restores the markers or deletes the folder. It finishes by
 * recording CANCELLED and emitting a status event. The record supplies the task type and the
 * first-choice path, and service supplies the context and the game lookup.
 */
package com.caltania.cmod.feature.stores.epic.service

import com.caltania.cmod.app.PluviaApp
import com.caltania.cmod.app.db.download.DownloadRecord
import com.caltania.cmod.feature.stores.common.StoreInstallPathSafety
import com.caltania.cmod.feature.stores.steam.data.DownloadInfo
import com.caltania.cmod.feature.stores.steam.enums.DownloadPhase
import com.caltania.cmod.feature.stores.steam.enums.Marker
import com.caltania.cmod.feature.stores.steam.events.AndroidEvent
import com.caltania.cmod.feature.stores.steam.utils.MarkerUtils
import java.io.File
import kotlin.io.deleteRecursively
import timber.log.Timber

/**
 * Waits up to three seconds for the running download to finish, resolves the affected install
 * path, deletes it (or, for VERIFY/UPDATE, marks it complete again), marks the [DownloadInfo] as
 * CANCELLED and notifies the UI via [AndroidEvent.DownloadStatusChanged].
 */
internal class CancelRunningDownload(
    private val info: DownloadInfo?,
    private val record: DownloadRecord,
    private val appId: Int,
    private val service: EpicService,
) {
    suspend fun run() {
        // A null info skips this wait, and also skips the status update further down.
        info?.awaitCompletion(3000L)

        val installDir = resolveInstallDir()
        // The task type is matched as an exact string, so any other value, such as a fresh
        // install, takes the delete branch.
        if (record.taskType == "UPDATE" ||
            record.taskType == "VERIFY"
        ) {
            if (installDir.isNotEmpty()) {
                // Existing files are kept; only the markers are switched back to complete.
                MarkerUtils.removeMarker(installDir, Marker.DOWNLOAD_IN_PROGRESS_MARKER)
                MarkerUtils.addMarker(installDir, Marker.DOWNLOAD_COMPLETE_MARKER)
            }
        } else if (installDir.isNotEmpty()) {
            val installFolder = File(installDir)
            if (installFolder.exists() && installFolder.isDirectory) {
                val deleteCheck = StoreInstallPathSafety.checkInstallDirDelete(
                    service.applicationContext,
                    installDir,
                    listOf(EpicConstants.defaultEpicGamesPath(service.applicationContext)),
                )
                // The folder is deleted only if the safety check passes with the default Epic
                // games path as the allowed root; otherwise it stays on disk and only an error is
                // logged.
                if (deleteCheck.allowed) {
                    MarkerUtils.removeMarker(installDir, Marker.DOWNLOAD_IN_PROGRESS_MARKER)
                    MarkerUtils.removeMarker(installDir, Marker.DOWNLOAD_COMPLETE_MARKER)
                    installFolder.deleteRecursively()
                } else {
                    Timber.tag("Epic").e(
                        "Refusing to delete cancelled Epic download path '$installDir': " +
                            deleteCheck.reason,
                    )
                }
            }
        }

        // This runs on every path, including an empty install path or a refused delete.
        info?.updateStatus(DownloadPhase.CANCELLED)
        PluviaApp.events.emit(AndroidEvent.DownloadStatusChanged(appId, false))
    }

    private suspend fun resolveInstallDir(): String {
        // The path is tried in order: record path, then stored game path, then the path computed
        // from appName; an empty result skips all file work.
        record.installPath.takeIf { it.isNotEmpty() }?.let { return it }
        // An unknown game or a null stored path returns an empty string without trying the
        // computed fallback.
        val game = service.epicManager.getGameById(appId) ?: return ""
        val stored = game.installPath ?: return ""
        if (stored.isNotEmpty()) return stored
        return EpicConstants.getGameInstallPath(service.applicationContext, game.appName) ?: ""
    }
}
