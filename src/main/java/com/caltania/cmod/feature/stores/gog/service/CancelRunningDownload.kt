package com.caltania.cmod.feature.stores.gog.service

import com.caltania.cmod.app.PluviaApp
import com.caltania.cmod.app.db.download.DownloadRecord
import com.caltania.cmod.feature.stores.common.StoreInstallPathSafety
import com.caltania.cmod.feature.stores.steam.data.DownloadInfo
import com.caltania.cmod.feature.stores.steam.enums.DownloadPhase
import com.caltania.cmod.feature.stores.steam.enums.Marker
import com.caltania.cmod.feature.stores.steam.events.AndroidEvent
import com.caltania.cmod.feature.stores.steam.utils.MarkerUtils

import java.io.File

import timber.log.Timber

/**
 * Cancels an in-flight GOG download: awaits completion briefly, then resolves the on-disk install
 * path from the record, falling back to the DB entry or the manager's default path.
 * For UPDATE/VERIFY tasks the existing install is kept and marked COMPLETE; otherwise the
 * directory is deleted if the safety check allows it. Fires the terminal CANCELLED status.
 */
internal suspend fun cancelRunningDownload(info: DownloadInfo?, record: DownloadRecord, gameId: String, service: GOGService) {
    // Gives the running task a brief wait to stop; the result is ignored, so cleanup goes ahead
    // either way.
    info?.awaitCompletion(3_000)
    var installPath = record.installPath
    if (installPath.isEmpty()) {
        val game = service.gogManager.getGameFromDbById(gameId)
        // Stays empty when the game is not in the DB, which skips all disk work below.
        installPath = game?.let { it.installPath.ifEmpty { service.gogManager.getGameInstallPath(gameId, it.title) } } ?: ""
    }
    val resolvedInstallPath = installPath
    // UPDATE and VERIFY run over an existing install, so cancelling keeps the files and marks them
    // COMPLETE.
    val shouldPreserveVerifiedInstall =
        record.taskType == "UPDATE" || record.taskType == "VERIFY"
    if (shouldPreserveVerifiedInstall) {
        if (resolvedInstallPath.isNotEmpty()) {
            MarkerUtils.removeMarker(resolvedInstallPath, Marker.DOWNLOAD_IN_PROGRESS_MARKER)
            MarkerUtils.addMarker(resolvedInstallPath, Marker.DOWNLOAD_COMPLETE_MARKER)
        }
    } else if (resolvedInstallPath.isNotEmpty()) {
        val dir = File(resolvedInstallPath)
        if (dir.exists() && dir.isDirectory) {
            // Deletion is allowed only for paths the check accepts against the default GOG games
            // path.
            val safetyCheck = StoreInstallPathSafety.checkInstallDirDelete(
                service.applicationContext,
                resolvedInstallPath,
                listOf(GOGConstants.defaultGOGGamesPath),
            )
            if (safetyCheck.allowed) {
                // Remove in-progress marker first, then COMPLETE, then the directory.
                MarkerUtils.removeMarker(resolvedInstallPath, Marker.DOWNLOAD_IN_PROGRESS_MARKER)
                MarkerUtils.removeMarker(resolvedInstallPath, Marker.DOWNLOAD_COMPLETE_MARKER)
                dir.deleteRecursively()
            } else {
                Timber.e(
                    "Refusing to delete cancelled GOG download path '$resolvedInstallPath': ${safetyCheck.reason}",
                )
            }
        }
    }
    // Reached on every branch, even when nothing was deleted or deletion was refused.
    info?.updateStatus(DownloadPhase.CANCELLED)
    // A non-numeric gameId is reported as 0.
    PluviaApp.events.emit(AndroidEvent.DownloadStatusChanged(gameId.toIntOrNull() ?: 0, false))
}
