/*
 * Persists a list of SteamApp rows through SteamService's appDao in one insertAll call.
 */
package com.caltania.cmod.feature.stores.steam.service

import com.caltania.cmod.feature.stores.steam.data.SteamApp

suspend fun SteamService.saveSteamApps(steamAppsList: List<SteamApp>) {
            appDao.insertAll(steamAppsList)
        }
