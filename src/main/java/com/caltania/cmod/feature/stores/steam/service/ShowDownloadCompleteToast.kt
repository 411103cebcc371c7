/*
 * Shows a short "Download complete" toast through WinToast, using the service's application
 * context so no activity is needed.
 */
package com.caltania.cmod.feature.stores.steam.service

import android.widget.Toast
import com.caltania.cmod.shared.ui.toast.WinToast

private suspend fun showDownloadCompleteToast(instance: SteamService) {
    WinToast.show(
        instance.applicationContext,
        "Download complete",
        Toast.LENGTH_SHORT,
    )
}
