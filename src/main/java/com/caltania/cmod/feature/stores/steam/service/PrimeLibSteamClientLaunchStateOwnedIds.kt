package com.caltania.cmod.feature.stores.steam.service

/**
 * Returns the ids of all apps known to the app database.
 */
internal class PrimeLibSteamClientLaunchStateOwnedIds(
    private val svc: SteamService,
) {
    /**
     * Every id appDao holds, with no filter on install state.
     */
    suspend operator fun invoke(): List<Int> = svc.appDao.getAllAppIds()
}
