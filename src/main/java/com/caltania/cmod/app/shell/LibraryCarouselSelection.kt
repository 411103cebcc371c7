/*
 * Resolves the focused displayed app and writes its id, name, store label and GOG id onto the
 * activity.
 */
package com.caltania.cmod.app.shell

import androidx.compose.runtime.State
import com.caltania.cmod.feature.stores.gog.data.GOGGame
import com.caltania.cmod.feature.stores.steam.data.SteamApp

internal fun updateSelectedApp(
    displayedApps: List<SteamApp>,
    activity: UnifiedActivity,
    focusIndex: State<Int>,
    visibleGogByPseudoId: Map<Int, GOGGame>,
) {
    // A focus index outside the list selects the first app. An empty list gives id 0, an empty
    // name and an empty source.
    val selectedApp = displayedApps.getOrNull(focusIndex.value) ?: displayedApps.firstOrNull()
    val selectedGogGame = selectedApp?.let { app -> visibleGogByPseudoId[app.id] }
    activity.selectedSteamAppId = selectedApp?.id ?: 0
    activity.selectedSteamAppName = selectedApp?.name.orEmpty()
    activity.selectedLibrarySource =
        when {
            // The GOG lookup runs first, so a mapped id is labelled GOG before the id-range rules
            // apply. Ids of 2_000_000_000 or more become EPIC, negative ids CUSTOM, and the rest
            // STEAM.
            selectedGogGame != null -> "GOG"
            selectedApp == null -> ""
            selectedApp.id >= 2_000_000_000 -> "EPIC"
            selectedApp.id < 0 -> "CUSTOM"
            else -> "STEAM"
        }
    activity.selectedGogGameId = selectedGogGame?.id.orEmpty()
}
