/*
 * Shows a toast with the failure message appended, using the service's application context.
 */
package com.caltania.cmod.feature.stores.steam.service

import android.widget.Toast
import com.caltania.cmod.shared.ui.toast.WinToast

private suspend fun showDownloadFailedToast(
    instance: SteamService,
    errorMsg: String,
) {
    // The long duration leaves time to read the appended message.
    WinToast.show(
        instance.applicationContext,
        "Download failed: $errorMsg",
        Toast.LENGTH_LONG,
    )
}
