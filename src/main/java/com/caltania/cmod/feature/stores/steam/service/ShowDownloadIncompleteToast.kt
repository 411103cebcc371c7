/*
 * Shows a long toast warning that some files are missing and asking the user to resume, using the
 * service's application context.
 */
package com.caltania.cmod.feature.stores.steam.service

import android.widget.Toast
import com.caltania.cmod.shared.ui.toast.WinToast

private suspend fun showDownloadIncompleteToast(instance: SteamService) {
    WinToast.show(
        instance.applicationContext,
        "Download incomplete \u2014 some files are missing. Resume to finish.",
        Toast.LENGTH_LONG,
    )
}
