/*
 * A Runnable for the main thread that clears the fragment's download progress and shows a toast
 * saying the content could not be imported.
 */
package com.caltania.cmod.feature.settings

import com.caltania.cmod.R
import com.caltania.cmod.shared.ui.toast.WinToast

class ShowUnableToImportToast(
    private val fragment: ContentsFragment,
) : Runnable {
    override fun run() {
        fragment.clearDownloadProgress()
        WinToast.show(
            fragment.requireContext(),
            R.string.input_controls_editor_unable_to_import,
        )
    }
}
