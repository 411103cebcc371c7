/*
 * Reads every stored app from the app DAO as one list.
 */
package com.caltania.cmod.feature.stores.steam.service

import com.caltania.cmod.feature.stores.steam.data.SteamApp

internal suspend fun SteamService.loadAllSteamApps(): List<SteamApp> =
    appDao.getAllAsList()
