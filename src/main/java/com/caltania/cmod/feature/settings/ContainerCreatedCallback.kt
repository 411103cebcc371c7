/*
 * Ends container creation for the fragment: the download progress display is cleared first, and a
 * toast naming the new container appears only when one was produced.
 */
package com.caltania.cmod.feature.settings

import com.caltania.cmod.R
import com.caltania.cmod.runtime.container.Container
import com.caltania.cmod.shared.ui.toast.WinToast
import com.caltania.cmod.shared.util.Callback

internal class ContainerCreatedCallback(
    private val fragment: ContentsFragment,
) : Callback<Container> {
    override fun call(newContainer: Container?) {
        fragment.clearDownloadProgress()
        // A null container skips the toast, but the progress is already cleared.
        if (newContainer != null) {
            WinToast.show(
                fragment.requireContext(),
                fragment.getString(R.string.settings_content_container_created, newContainer.name),
            )
        }
    }
}
