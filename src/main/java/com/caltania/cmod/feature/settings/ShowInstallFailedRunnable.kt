/*
 * A Runnable for the main thread that clears download progress after a failed install. It then
 * shows the conflict dialog or an alert joining the install-failed title with the reason message.
 */
package com.caltania.cmod.feature.settings

import com.caltania.cmod.R
import com.caltania.cmod.runtime.content.ContentProfile
import com.caltania.cmod.runtime.content.ContentsManager
import com.caltania.cmod.shared.ui.dialog.ContentDialog

class ShowInstallFailedRunnable(
    private val fragment: ContentsFragment,
    private val reason: ContentsManager.InstallFailedReason,
    private val conflictingProfile: ContentProfile?,
    private val msgId: Int,
) : Runnable {
    override fun run() {
        fragment.clearDownloadProgress()
        // The conflict dialog needs both ERROR_EXIST and a known profile. In every other case the
        // alert shows the msgId text.
        if (reason == ContentsManager.InstallFailedReason.ERROR_EXIST && conflictingProfile != null) {
            fragment.showConflictingContentDialog(conflictingProfile)
        } else {
            ContentDialog.alert(
                fragment.requireContext(),
                fragment.getString(R.string.settings_content_install_failed) + ": " + fragment.getString(msgId),
                null,
            )
        }
    }
}
