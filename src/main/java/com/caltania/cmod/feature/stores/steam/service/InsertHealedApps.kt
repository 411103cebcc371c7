/*
 * Writes the given apps in one batch through the app DAO.
 */
package com.caltania.cmod.feature.stores.steam.service

import com.caltania.cmod.feature.stores.steam.data.SteamApp

internal suspend fun SteamService.insertHealedApps(healed: List<SteamApp>) {
    appDao.insertAll(healed)
}
