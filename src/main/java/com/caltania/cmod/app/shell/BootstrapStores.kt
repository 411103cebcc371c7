/*
 * Starts each store's service at startup only when that store has saved credentials or a login,
 * then runs the Steam metadata repair. Each store is checked on its own, so a missing login for
 * one store does not stop the others.
 */
package com.caltania.cmod.app.shell

import com.caltania.cmod.feature.stores.epic.service.EpicAuthManager
import com.caltania.cmod.feature.stores.epic.service.EpicService
import com.caltania.cmod.feature.stores.epic.service.EpicTokenRefreshWorker
import com.caltania.cmod.feature.stores.gog.service.GOGAuthManager
import com.caltania.cmod.feature.stores.gog.service.GOGService
import com.caltania.cmod.feature.stores.steam.service.SteamService

/**
 * Starts the store services that have stored credentials and repairs
 * installed Steam metadata.
 */
internal suspend fun bootstrapStores(activity: UnifiedActivity) {
    if (EpicService.hasStoredCredentials(activity)) {
        EpicService.start(activity)
        // The returned credentials are discarded here.
        EpicAuthManager.getStoredCredentials(activity)
        EpicTokenRefreshWorker.schedule(activity)
    }

    if (SteamService.hasStoredCredentials(activity)) {
        SteamService.start(activity)
    }

    if (GOGAuthManager.isLoggedIn(activity)) {
        GOGService.start(activity)
    }

    // Runs even when Steam has no stored credentials, because it sits outside the Steam check.
    SteamService.maybeRepairInstalledMetadataOnStartup(activity)
}
