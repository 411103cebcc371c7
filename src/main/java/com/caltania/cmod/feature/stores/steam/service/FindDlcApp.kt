package com.caltania.cmod.feature.stores.steam.service

import com.caltania.cmod.feature.stores.steam.data.SteamApp

/**
 * Looks up the [SteamApp] for [dlcAppId] in the static app DAO, returning null if not found
 * or if [SteamService.getInstance] is unavailable.
 *
 * @param dlcAppId App ID of the DLC to look up.
 * @return The [SteamApp] row for [dlcAppId], or null if absent / service unavailable.
 */
internal suspend fun SteamService.findDlcApp(
    dlcAppId: Int,
): SteamApp? = SteamService.getInstance()?.appDao?.findApp(dlcAppId)
