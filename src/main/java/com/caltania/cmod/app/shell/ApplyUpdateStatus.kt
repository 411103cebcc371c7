/*
 * Stores the latest update result in Compose state and picks the status line shown for it.
 */
package com.caltania.cmod.app.shell

import androidx.compose.runtime.MutableState
import com.caltania.cmod.feature.stores.steam.service.SteamService

internal fun applyUpdateStatus(
    latest: SteamService.SteamUpdateInfo,
    updateAvailableText: String,
    updateFailedText: String,
    updateInfo: MutableState<SteamService.SteamUpdateInfo?>,
    updateStatusText: MutableState<String?>,
) {
    updateInfo.value = latest
    updateStatusText.value =
        if (latest.hasUpdate) {
            updateAvailableText
        } else {
            // With no update, the failure text shows only when the result carries a message;
            // otherwise the status clears to null.
            latest.message?.let { updateFailedText }
        }
}
