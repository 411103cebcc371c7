/*
 * Downloads one remote package into the cache, installs it and returns the resulting profile, or
 * null on failure. Along the way it pushes three transfer states to the activity: preparing at
 * progress 0, downloaded at progress 1 and then installing with a null progress. The downloaded
 * archive is deleted after the install attempt. Install failures and unexpected exceptions are
 * reported through the wizard error, while cancellation is passed on to the caller.
 */
package com.caltania.cmod.feature.setup

import com.caltania.cmod.R
import com.caltania.cmod.feature.setup.SetupWizardActivity.RemotePackageSpec
import com.caltania.cmod.feature.setup.SetupWizardActivity.TransferState
import com.caltania.cmod.runtime.content.ContentProfile

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay

internal class ProfileInstallTask(
    private val activity: SetupWizardActivity,
    private val title: String,
    private val position: Int,
    private val total: Int,
    private val spec: RemotePackageSpec,
) {
    /**
     * Null comes back in three cases: the download yields nothing, the install yields nothing, or
     * a non-cancellation exception is thrown. Only the last two set a wizard error here.
     */
    suspend fun run(): ContentProfile? {
        try {
            activity.updateTransferState(
                TransferState(
                    title = title,
                    status = activity.getString(R.string.downloads_queue_preparing_download),
                    current = position,
                    total = total,
                    progress = 0f,
                ),
            )
            val cacheFile = activity.downloadFileToCache(
                targetFileName = spec.verName,
                url = spec.remoteUrl,
                index = position,
                total = total,
                displayName = title,
            ) ?: return null
            activity.updateTransferState(
                TransferState(
                    title = title,
                    status = activity.getString(R.string.setup_wizard_downloading, spec.verName),
                    current = position,
                    total = total,
                    progress = 1f,
                ),
            )
            // Keeps the completed-download state on screen for half a second before the installing
            // state replaces it.
            delay(500)
            activity.updateTransferState(
                TransferState(
                    title = title,
                    status = activity.getString(R.string.setup_wizard_installing),
                    current = position,
                    total = total,
                    progress = null,
                ),
            )
            val result = try {
                activity.installDownloadedPackage(cacheFile, spec.remoteUrl)
            } finally {
                // The cached archive is removed whether the install returned a profile, null or threw.
                cacheFile.delete()
            }
            if (result == null) {
                // The activity's own last failure message wins over the generic text built from
                // the version name.
                val reason = activity.lastInstallFailureMessage
                    ?: activity.getString(R.string.setup_wizard_install_failed_reason, spec.verName)
                activity.updateWizardError(reason)
            }
            return result
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // When the exception has no message, the unknown-error string fills the reason.
            activity.updateWizardError(activity.getString(R.string.setup_wizard_install_failed_reason, e.message ?: activity.getString(R.string.common_ui_unknown_error)))
            return null
        }
    }
}
