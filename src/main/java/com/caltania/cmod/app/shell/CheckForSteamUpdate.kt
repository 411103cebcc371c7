/*
 * Checks Steam for an update to one app. If there is one, it starts downloading the changed depots
 * and then dismisses the dialog; if not, it shows a no-update toast. State writes and UI calls
 * switch to the main dispatcher, while the check and the download start run in the caller's
 * context. Any exception from either step replaces the status with the failure text.
 */
package com.caltania.cmod.app.shell

import android.content.Context
import android.util.Log
import androidx.compose.runtime.MutableState
import com.caltania.cmod.feature.stores.steam.data.SteamApp
import com.caltania.cmod.feature.stores.steam.service.SteamService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun checkForSteamUpdate(
    app: SteamApp,
    updateAvailableText: String,
    updateFailedText: String,
    updateInfo: MutableState<SteamService.SteamUpdateInfo?>,
    updateStatusText: MutableState<String?>,
    context: Context,
    noUpdateAvailableText: String,
    onDismissRequest: () -> Unit,
) {
    try {
        val latest = SteamService.checkForAppUpdate(app.id)

        withContext(Dispatchers.Main) {
            // The result is stored before branching, so if the download start then throws,
            // updateInfo keeps this result and only the status text is overwritten.
            applyUpdateStatus(latest, updateAvailableText, updateFailedText, updateInfo, updateStatusText)
        }

        if (latest.hasUpdate) {
            // start downloading the changed depots, then close the dialog
            SteamService.downloadAppForUpdate(app.id, latest.depotIds)
            // Dismissal happens only after downloadAppForUpdate returns without throwing, so a
            // failed start leaves the dialog open.
            withContext(Dispatchers.Main) { invokeDismissRequest(onDismissRequest) }
        } else {
            withContext(Dispatchers.Main) {
                showNoUpdateToast(context, noUpdateAvailableText)
            }
        }
    } catch (e: Exception) {
        Log.w("UnifiedActivity", "Steam update download failed to start for appId=${app.id}", e)
        withContext(Dispatchers.Main) {
            applyUpdateFailedStatus(updateStatusText, updateFailedText)
        }
    }
}
