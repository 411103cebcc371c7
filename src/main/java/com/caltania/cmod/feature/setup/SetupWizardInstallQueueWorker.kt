/*
 * Works through the activity's install queue in order, one spec at a time. Versions already in the
 * installed set are skipped, and every other spec runs through a ProfileInstallTask on the IO
 * dispatcher. Per-URL status in queueStatus is ACTIVE while an item runs, FAILED if it fails and
 * removed once it succeeds. queueCompleted and queueTotal set each item's position, so two skipped
 * items out of five make the next install item 3 of 5. However the loop ends, the activity's queue
 * bookkeeping is reset and the keep-alive download tag is stopped.
 */
package com.caltania.cmod.feature.setup

import com.caltania.cmod.feature.setup.SetupWizardActivity.QueueItemStatus
import com.caltania.cmod.runtime.system.SessionKeepAliveService

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// --- Version management & installation queue ----------------------------

internal class SetupWizardInstallQueueWorker(
    private val activity: SetupWizardActivity,
    private val keepAliveTag: String,
) {
    suspend fun run() {
        // Clears any error left over from an earlier run before the queue starts.
        activity.updateWizardError(null)
        try {
            while (activity.installQueue.isNotEmpty()) {
                val spec = activity.installQueue.removeAt(0)
                val key = spec.remoteUrl
                // A skipped version still counts as completed, so the positions of later items
                // stay in step with queueTotal.
                if (activity.advancedInstalledSet.contains(spec.verName)) {
                    activity.queueStatus.remove(key)
                    activity.queueCompleted += 1
                    continue
                }
                activity.queueStatus[key] = QueueItemStatus.ACTIVE
                // Captured on the caller's thread before switching to IO
                val position = activity.queueCompleted + 1
                val total = activity.queueTotal
                val title = spec.verName
                val success = withContext(Dispatchers.IO) {
                    ProfileInstallTask(
                        activity = activity,
                        title = title,
                        position = position,
                        total = total,
                        spec = spec,
                    ).run()
                }
                // The completed count goes up on both success and failure.
                activity.queueCompleted += 1
                if (success != null) {
                    activity.queueStatus.remove(key)
                    if (!activity.advancedInstalledSet.contains(spec.verName)) {
                        activity.advancedInstalledSet.add(spec.verName)
                    }
                } else {
                    // A failed spec has already been taken off the queue, so it is not retried
                    // during this run.
                    activity.queueStatus[key] = QueueItemStatus.FAILED
                }
            }
            // Runs only when the queue drains normally. An exception skips it and goes straight to
            // the cleanup below.
            activity.refreshAdvancedInstalledSet()
            activity.refreshWizardState()
        } finally {
            activity.updateTransferState(null)
            activity.queueWorkerRunning = false
            activity.queueTotal = 0
            activity.queueCompleted = 0
            SessionKeepAliveService.stopDownload(activity.applicationContext, keepAliveTag)
        }
    }
}
