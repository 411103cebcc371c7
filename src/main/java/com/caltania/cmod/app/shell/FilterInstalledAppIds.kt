/*
 * Keeps only the given app ids that SteamService reports as installed, without duplicates.
 */
package com.caltania.cmod.app.shell

import com.caltania.cmod.feature.stores.steam.service.SteamService

internal fun filterInstalledAppIds(ids: List<Int>): Set<Int> = ids.filter { SteamService.isAppInstalled(it) }.toSet()
