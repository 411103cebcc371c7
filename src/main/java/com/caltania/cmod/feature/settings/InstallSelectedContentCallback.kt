/*
 * Receives install results from the contents manager in two stages. The first success ends
 * extraction and starts the final install, with this same object as its callback. The second
 * success registers the remote alias, syncs contents and reports to the user. A failure maps its
 * reason to a message, or shows the conflict dialog when an existing profile collides. UI work
 * runs inline on the main thread, or is otherwise posted through the activity as the matching
 * Runnable.
 */
package com.caltania.cmod.feature.settings

import android.os.Looper

import com.caltania.cmod.R
import com.caltania.cmod.runtime.container.ContainerCreation
import com.caltania.cmod.runtime.container.ContainerManager
import com.caltania.cmod.runtime.content.ContentProfile
import com.caltania.cmod.runtime.content.ContentsManager.InstallFailedReason
import com.caltania.cmod.runtime.content.ContentsManager.OnInstallFinishedCallback
import com.caltania.cmod.shared.ui.dialog.ContentDialog
import com.caltania.cmod.shared.ui.toast.WinToast

class InstallSelectedContentCallback(
    private val fragment: ContentsFragment,
    private val sourceRemoteUrl: String?,
    private val completionMessage: String,
) : OnInstallFinishedCallback {
    /**
     * Set by the first success. It stays null if failure comes during extraction, and then
     * conflict handling is skipped.
     */
    private var extractedProfile: ContentProfile? = null
    /**
     * Stays true until the first onSucceed. Because of this, an instance can serve only one
     * install.
     */
    private var isExtracting = true

    override fun onFailed(reason: InstallFailedReason, e: Exception?) {
        val collidingProfile = extractedProfile
        // On a collision after extraction, the source URL, if any, becomes an alias for the
        // colliding profile, and contents are resynced before anything is shown.
        if (reason == InstallFailedReason.ERROR_EXIST && collidingProfile != null) {
            sourceRemoteUrl?.let { remoteUrl ->
                fragment.manager.registerRemoteProfileAlias(remoteUrl, collidingProfile)
            }
            fragment.manager.syncContents()
        }

        val msgId = when (reason) {
            InstallFailedReason.ERROR_BADTAR -> R.string.settings_content_file_cannot_be_recognized
            InstallFailedReason.ERROR_NOPROFILE -> R.string.settings_content_profile_not_found
            InstallFailedReason.ERROR_BADPROFILE -> R.string.settings_content_profile_cannot_be_recognized
            InstallFailedReason.ERROR_MISSINGFILES -> R.string.settings_content_is_incomplete
            InstallFailedReason.ERROR_UNTRUSTPROFILE -> R.string.settings_content_cannot_be_trusted
            else -> R.string.settings_content_unable_to_install
        }
        // With no attached activity, nothing is shown. The alias and sync above have already
        // happened.
        val activity = fragment.activity ?: return
        // Uses the same branching as ShowInstallFailedRunnable, run directly when already on the
        // main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            fragment.clearDownloadProgress()
            if (reason == InstallFailedReason.ERROR_EXIST && collidingProfile != null) {
                fragment.showConflictingContentDialog(collidingProfile)
            } else {
                ContentDialog.alert(
                    fragment.requireContext(),
                    fragment.getString(R.string.settings_content_install_failed) +
                        ": " + fragment.getString(msgId),
                    null,
                )
            }
        } else {
            activity.runOnUiThread(ShowInstallFailedRunnable(fragment, reason, collidingProfile, msgId))
        }
    }

    override fun onSucceed(profile: ContentProfile) {
        // The first success ends extraction; the second one ends the actual install
        if (isExtracting) {
            isExtracting = false
            extractedProfile = profile
            fragment.updateDownloadProgress(
                fragment.getString(R.string.settings_content_installing_title),
                profile.verName,
                null,
                true,
            )
            // Passing this callback back routes the final install's result into this same object,
            // now with isExtracting false.
            fragment.manager.finishInstallContent(profile, this)
            return
        }

        // A null source URL skips alias registration, but contents are still synced.
        sourceRemoteUrl?.let { remoteUrl ->
            fragment.manager.registerRemoteProfileAlias(remoteUrl, profile)
        }
        fragment.manager.syncContents()

        // Without an activity, the user gets no toast or state update, even though the install
        // succeeded.
        val activity = fragment.activity ?: return
        if (Looper.myLooper() == Looper.getMainLooper()) {
            WinToast.show(fragment.requireContext(), completionMessage)
            fragment.currentContentType = profile.type
            fragment.publishState()
            // Auto-creation needs the fragment's flag set and a Wine or Proton profile. Otherwise
            // the progress is simply cleared.
            val shouldAutoCreateContainer = fragment.autoCreateContainer &&
                (profile.type == ContentProfile.ContentType.CONTENT_TYPE_WINE ||
                    profile.type == ContentProfile.ContentType.CONTENT_TYPE_PROTON)
            if (shouldAutoCreateContainer) {
                fragment.updateDownloadProgress(
                    fragment.getString(R.string.containers_list_creating),
                    profile.verName,
                    null,
                    true,
                )
                ContainerCreation.createContainerForProfileAsync(
                    fragment.requireContext(),
                    ContainerManager(fragment.requireContext()),
                    fragment.manager,
                    profile,
                    ContainerCreatedCallback(fragment),
                )
            } else {
                fragment.clearDownloadProgress()
            }
        } else {
            activity.runOnUiThread(ShowInstallSucceededRunnable(fragment, completionMessage, profile))
        }
    }
}
