package com.caltania.cmod.feature.stores.steam.service

import com.caltania.cmod.shared.ui.toast.WinToast

/**
 * Shows an error toast when the download directory cannot be created.
 */
internal suspend fun SteamService.showDownloadDirFailedToast() {
    // Only this fixed message is shown; no path or cause is included.
    WinToast.show(
        applicationContext,
        "Failed to create download directory. Check permissions.",
        1,
    )
}
