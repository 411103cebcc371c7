/*
 * A Runnable for the main thread that completes a successful install. It shows the completion
 * toast, switches the fragment to the profile's content type and publishes its state. For Wine or
 * Proton profiles with auto-creation on, progress changes to a "creating container" message and a
 * container is created asynchronously. Otherwise progress is cleared at once.
 */
package com.caltania.cmod.feature.settings

import com.caltania.cmod.R
import com.caltania.cmod.runtime.container.ContainerCreation
import com.caltania.cmod.runtime.container.ContainerManager
import com.caltania.cmod.runtime.content.ContentProfile
import com.caltania.cmod.shared.ui.toast.WinToast

class ShowInstallSucceededRunnable(
    private val fragment: ContentsFragment,
    private val completionMessage: String,
    private val profile: ContentProfile,
) : Runnable {
    override fun run() {
        WinToast.show(fragment.requireContext(), completionMessage)
        fragment.currentContentType = profile.type
        fragment.publishState()
        // Both conditions must hold. The auto-create flag alone does nothing for other content
        // types.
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
            // The progress display stays visible until ContainerCreatedCallback clears it when
            // creation ends.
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
    }
}
