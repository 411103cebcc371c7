/*
 * Maps each GOG game id to GOGService's installed check; if ids repeat, the last result wins.
 */
package com.caltania.cmod.app.shell

import com.caltania.cmod.feature.stores.gog.data.GOGGame
import com.caltania.cmod.feature.stores.gog.service.GOGService

internal fun buildGogInstallStateMap(apps: List<GOGGame>): Map<String, Boolean> =
    apps.associate { it.id to GOGService.isGameInstalled(it.id) }
