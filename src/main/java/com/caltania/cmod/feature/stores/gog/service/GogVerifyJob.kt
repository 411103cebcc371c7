/*
 * Runs a GOG file verification for one installed game and turns its outcome into a final download
 * phase on the shared DownloadInfo. runGogVerify holds a session keep-alive for the run and calls
 * the verify manager. A failed result becomes CANCELLED, PAUSED or FAILED depending on the info's
 * flags, and a successful one becomes COMPLETE. The finally block then reports the phase to
 * DownloadCoordinator, emits a status-changed event and releases the keep-alive, in that order.
 * The phase must be set before the report, because the report reads it back from statusFlow.
 */
package com.caltania.cmod.feature.stores.gog.service

import com.caltania.cmod.app.PluviaApp
import com.caltania.cmod.app.service.download.DownloadCoordinator
import com.caltania.cmod.feature.stores.epic.ui.util.SnackbarManager
import com.caltania.cmod.feature.stores.steam.data.DownloadInfo
import com.caltania.cmod.feature.stores.steam.enums.DownloadPhase
import com.caltania.cmod.feature.stores.steam.events.AndroidEvent
import com.caltania.cmod.feature.stores.steam.utils.PrefManager
import com.caltania.cmod.runtime.system.SessionKeepAliveService

import java.io.File
import java.util.concurrent.CancellationException

import timber.log.Timber

/**
 * Body of the GOG verify job: verifies the installed files, updates the download state,
 * reports the outcome to [DownloadCoordinator] and notifies listeners.
 */
internal suspend fun runGogVerify(gameId: String, service: GOGService, installPath: String, downloadInfo: DownloadInfo) {
    // The tag is built per game, and the same tag is passed to stopDownload, so each run releases
    // only its own hold.
    val keepAliveTag = "gog-verify-$gameId"
    val keepAliveCtx = service.applicationContext
    try {
        // A failure to acquire the keep-alive is only logged, and verification still runs.
        SessionKeepAliveService.startDownload(keepAliveCtx, keepAliveTag)
    } catch (t: Throwable) {
        Timber.w(t, "Failed to acquire keep-alive for GOG verify $gameId")
    }
    try {
        // Run verification using the container language
        val result = service.gogVerifyManager.verifyGameFiles(
            gameId,
            File(installPath),
            downloadInfo,
            PrefManager.containerLanguage,
        )
        if (result.isFailure) {
            val error = result.exceptionOrNull()
            // A failed result is classed by the flags it left behind: a cancel request wins, and a
            // run that is no longer active or was cancelled is recorded as paused rather than failed.
            if (downloadInfo.isCancelling) {
                downloadInfo.isActive = false
                downloadInfo.updateStatus(DownloadPhase.CANCELLED)
            } else if (!downloadInfo.isActive || error is CancellationException) {
                downloadInfo.isActive = false
                downloadInfo.updateStatus(DownloadPhase.PAUSED)
            } else {
                Timber.tag("GOG").e(error, "[Verify] Failed for GOG game $gameId")
                // Only the failure paths reset progress to -1f; cancel and pause leave progress
                // where it stopped.
                downloadInfo.setProgress(-1f)
                downloadInfo.isActive = false
                downloadInfo.updateStatus(DownloadPhase.FAILED, error?.message ?: "Unknown error")
                SnackbarManager.show("Verify failed: ${error?.message ?: "Unknown error"}")
            }
        } else {
            downloadInfo.setProgress(1f)
            downloadInfo.isActive = false
            downloadInfo.updateStatus(DownloadPhase.COMPLETE)
            SnackbarManager.show("Verify files complete")
        }
    } catch (e: Exception) {
        // Catches exceptions thrown by the call itself rather than returned in the Result, and
        // always records them as FAILED.
        Timber.tag("GOG").e(e, "[Verify] Exception for GOG game $gameId")
        downloadInfo.setProgress(-1f)
        downloadInfo.isActive = false
        downloadInfo.updateStatus(DownloadPhase.FAILED, e.message ?: "Unknown error")
        SnackbarManager.show("Verify failed: ${e.message ?: "Unknown error"}")
    } finally {
        notifyVerifyFinished(gameId, downloadInfo)
        emitVerifyStatusChanged(gameId)
        // Release the keep-alive acquired above.
        try {
            SessionKeepAliveService.stopDownload(keepAliveCtx, keepAliveTag)
        } catch (t: Throwable) {
            Timber.w(t, "Failed to release keep-alive for GOG verify $gameId")
        }
    }
}

private suspend fun notifyVerifyFinished(gameId: String, downloadInfo: DownloadInfo) {
    // Any other phase still set at this point, such as one left mid-run, is reported as FAILED.
    val status = when (downloadInfo.statusFlow.value) {
        DownloadPhase.COMPLETE -> "COMPLETE"
        DownloadPhase.PAUSED -> "PAUSED"
        DownloadPhase.CANCELLED -> "CANCELLED"
        DownloadPhase.FAILED -> "FAILED"
        else -> "FAILED"
    }
    DownloadCoordinator.notifyFinished("GOG", gameId, status)
}

private fun emitVerifyStatusChanged(gameId: String) {
    // A non-numeric gameId is sent as 0, so "123" gives 123 but "abc" gives 0.
    PluviaApp.events.emit(AndroidEvent.DownloadStatusChanged(gameId.toIntOrNull() ?: 0, false))
}
