package com.caltania.cmod.feature.stores.steam.service

/**
 * Returns the ids of all installed apps as a mutable set.
 */
internal class PrimeLibSteamClientLaunchStateInstalledIds(
    private val svc: SteamService,
) {
    /**
     * Converted to a mutable set so callers can add ids; duplicate ids collapse.
     */
    suspend operator fun invoke(): MutableSet<Int> = svc.appInfoDao.getAllInstalledAppIds().toMutableSet()
}
