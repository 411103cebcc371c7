/*
 * Maps each Steam app id to SteamService's installed check; if ids repeat, the last result wins.
 */
package com.caltania.cmod.app.shell

import com.caltania.cmod.feature.stores.steam.data.SteamApp
import com.caltania.cmod.feature.stores.steam.service.SteamService

internal fun buildSteamInstallStateMap(apps: List<SteamApp>): Map<Int, Boolean> =
    apps.associate { it.id to SteamService.isAppInstalled(it.id) }
