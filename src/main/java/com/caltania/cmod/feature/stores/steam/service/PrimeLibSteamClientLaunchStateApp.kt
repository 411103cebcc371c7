package com.caltania.cmod.feature.stores.steam.service

import com.caltania.cmod.feature.stores.steam.data.SteamApp

/**
 * Looks up the cached [SteamApp] for the given app id (or null if unknown).
 */
internal class PrimeLibSteamClientLaunchStateApp(
    private val svc: SteamService,
    private val appId: Int,
) {
    /**
     * Null when appDao has no row for appId; callers must handle that.
     */
    suspend operator fun invoke(): SteamApp? = svc.appDao.findApp(appId)
}
