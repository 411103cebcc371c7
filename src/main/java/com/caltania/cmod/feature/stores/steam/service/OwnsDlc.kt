package com.caltania.cmod.feature.stores.steam.service

/**
 * Returns `true` when the account holds at least one license for [dlcAppId];
 * `false` when it holds none or when [SteamService] or its license DAO is unavailable.
 *
 * @param dlcAppId App ID of the DLC to check ownership for.
 * @return true if the DLC is owned, false otherwise.
 */
internal suspend fun SteamService.ownsDlc(
    dlcAppId: Int,
): Boolean =
    (SteamService.getInstance()?.licenseDao?.countLicensesForApp(dlcAppId) ?: 0) > 0
