/*
 * Shows the user a toast holding the service's "download already active" string resource, using
 * the service's application context.
 */
package com.caltania.cmod.feature.stores.steam.service

import com.caltania.cmod.R
import com.caltania.cmod.shared.ui.toast.WinToast

internal suspend fun rejectConflictingDownloadRequest(service: SteamService) {
    WinToast.show(service.applicationContext, service.getString(R.string.store_game_download_already_active), 0)
}
