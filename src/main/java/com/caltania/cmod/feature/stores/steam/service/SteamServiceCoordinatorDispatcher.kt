/*
 * Connects the download coordinator's queued records to SteamService download jobs, which are
 * keyed by the integer app id parsed from each record's store game id. startQueued requeues a
 * record when app info is missing, then starts an install, update or verify download, and reports
 * any failure back as FAILED. Pause and cancel look up the same job map. Cancel signals the job at
 * once, then on an IO coroutine waits for it, deletes the partial directory or repairs update
 * markers, marks the job CANCELLED and removes it.
 */
package com.caltania.cmod.feature.stores.steam.service

import com.caltania.cmod.app.db.download.DownloadRecord
import com.caltania.cmod.app.service.DownloadService
import com.caltania.cmod.app.service.download.DownloadCoordinator
import com.caltania.cmod.feature.stores.common.StoreInstallPathSafety
import com.caltania.cmod.feature.stores.steam.data.DownloadInfo
import com.caltania.cmod.feature.stores.steam.enums.DownloadPhase
import com.caltania.cmod.feature.stores.steam.enums.Marker
import com.caltania.cmod.feature.stores.steam.utils.MarkerUtils
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import timber.log.Timber

internal class SteamServiceCoordinatorDispatcher : DownloadCoordinator.Dispatcher {
    override fun startQueued(record: DownloadRecord) {
        val appId = record.storeGameId.toIntOrNull()
        if (appId == null) {
            // The coordinator call sits inside runBlocking, so startQueued returns only after the
            // record is reported FAILED.
            runBlocking {
                DownloadCoordinator.notifyFinished(
                    "STEAM",
                    record.storeGameId,
                    "FAILED",
                    "Invalid Steam app id '${record.storeGameId}'",
                )
            }
            return
        }
        // No app info yet: requeue the record until Steam data is ready
        // instead of failing it.
        if (SteamService.getAppInfoOf(appId) == null) {
            Timber.w("startQueued: no AppInfo yet for appId=$appId — requeueing until " + "Steam data is ready")
            runBlocking { DownloadCoordinator.requeue("STEAM", record.storeGameId) }
            return
        }
        // Drops any earlier job entry for this app before a new download is started for it.
        SteamService.downloadJobs.remove(appId)
        // For selectedDlcs "12, x,34" this yields [12, 34]. Non-numeric and blank entries are
        // skipped, so an empty string gives an empty list.
        val dlcIds = record.selectedDlcs
            .split(',')
            .mapNotNull { it.trim().toIntOrNull() }
        // Only "UPDATE" and "VERIFY" pick their own entry points, and verify ignores the DLC list.
        // Any other task type starts a regular download.
        val di: DownloadInfo? = when (record.taskType) {
            "UPDATE" -> SteamService.downloadAppForUpdate(appId, dlcIds)
            "VERIFY" -> SteamService.downloadAppForVerify(appId)
            else -> SteamService.downloadApp(appId, dlcIds)
        }
        if (di == null) {
            Timber
                .e(
                    "startQueued: downloadApp returned null for appId=$appId " +
                        "(task=${record.taskType}) — marking record FAILED",
                )
            runBlocking {
                DownloadCoordinator.notifyFinished(
                    "STEAM",
                    record.storeGameId,
                    "FAILED",
                    "Could not start download — retry after Steam finishes loading",
                )
            }
        }
    }

    /**
     * Returns false when the id does not parse, when there is no job for it, or when the job is
     * not active.
     */
    override fun isTransferActive(record: DownloadRecord): Boolean =
        record.storeGameId.toIntOrNull()
            ?.let { SteamService.downloadJobs[it] }
            ?.isActive == true

    override fun pauseRunning(record: DownloadRecord) {
        val appId = record.storeGameId.toIntOrNull() ?: return
        val job = SteamService.downloadJobs[appId] ?: return
        val status = job.statusFlow.value
        // Jobs that already finished or were cancelled are left untouched.
        if (status == DownloadPhase.COMPLETE || status == DownloadPhase.CANCELLED) return
        if (job.isActive) {
            // Clearing cancelling marks this stop as a pause, whereas cancelRunning sets it to
            // true before cancelling.
            job.cancelling = false
            job.updateStatus(DownloadPhase.PAUSED)
            job.cancel("Paused by user")
        } else if (status == DownloadPhase.QUEUED) {
            // No transfer is running yet, so there is nothing to cancel.
            job.updateStatus(DownloadPhase.PAUSED)
            // A queued job has no running transfer to report its stop, so the flag and the stop
            // notice are set here by hand.
            job.isActive = false
            SteamService.notifyDownloadStopped(appId)
        }
    }

    override fun cancelRunning(record: DownloadRecord) {
        val appId = record.storeGameId.toIntOrNull() ?: return
        val job = SteamService.downloadJobs[appId]
        val statusAtCancel = job?.statusFlow?.value
        // Trigger the cancel immediately so the in-flight download stops
        // writing files before we try to delete the directory.
        job?.cancelling = true
        job?.cancel("Cancelled by user")
        // The wait and the file work run on IO, so the caller returns at once.
        CoroutineScope(Dispatchers.IO).launch {
            val updateCancel = record.taskType == "UPDATE"
            // Update cancels wait up to 10 s and other cancels up to 3 s. With no job there is
            // nothing to wait for.
            job?.awaitCompletion(if (updateCancel) 10_000L else 3_000L)
            // An empty record path falls back to the service's directory for the app.
            val installPath = record.installPath.ifEmpty { SteamService.getAppDirPath(appId) }
            // A cancelled install or verify removes the whole directory. Update cancels instead
            // keep the existing install.
            if (!updateCancel) {
                val dir = File(installPath)
                if (dir.exists() && dir.isDirectory) {
                    // Never delete a path that the install path safety check
                    // rejects, such as a protected install root.
                    val svc = SteamService.getInstance()
                    val ctx = svc?.applicationContext ?: DownloadService.appContext
                    val check =
                        StoreInstallPathSafety.checkInstallDirDelete(
                            ctx,
                            installPath,
                            SteamService.steamProtectedInstallRoots(),
                        )
                    if (!check.allowed) {
                        Timber.e(
                            "Refusing to delete cancelled Steam download path '$installPath': ${check.reason}",
                        )
                    } else {
                        // Drop both markers so the partially written directory
                        // is not left looking in progress or installed.
                        MarkerUtils.removeMarker(installPath, Marker.DOWNLOAD_IN_PROGRESS_MARKER)
                        MarkerUtils.removeMarker(installPath, Marker.DOWNLOAD_COMPLETE_MARKER)
                        SteamService.deleteRecursivelyWithRetries(dir)
                    }
                }
                job?.updateStatus(DownloadPhase.CANCELLED)
                SteamService.removeDownloadJob(appId, true)
                return@launch
            }

            // Because && binds tighter than ||, this holds for QUEUED, or for PAUSED with a
            // complete marker and no in-progress marker. In those cases the earlier install is
            // treated as intact and its complete marker is restored.
            if (statusAtCancel == DownloadPhase.QUEUED ||
                statusAtCancel == DownloadPhase.PAUSED &&
                MarkerUtils.hasMarker(installPath, Marker.DOWNLOAD_COMPLETE_MARKER) &&
                !MarkerUtils.hasMarker(installPath, Marker.DOWNLOAD_IN_PROGRESS_MARKER)
            ) {
                MarkerUtils.removeMarker(installPath, Marker.DOWNLOAD_IN_PROGRESS_MARKER)
                MarkerUtils.addMarker(installPath, Marker.DOWNLOAD_COMPLETE_MARKER)
            } else {
                SteamService.cleanupCancelledUpdate(installPath)
            }
            // A failure here is only logged, so the job still reaches CANCELLED and is removed.
            try {
                SteamService.getInstance()?.downloadingAppInfoDao?.deleteApp(appId)
            } catch (e: Exception) {
                Timber.w(e, "Failed to clear cancelled Steam update metadata for appId=$appId")
            }
            job?.updateStatus(DownloadPhase.CANCELLED)
            SteamService.removeDownloadJob(appId, true)
        }
    }
}
