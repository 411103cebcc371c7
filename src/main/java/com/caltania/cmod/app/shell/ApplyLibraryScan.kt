/*
 * Publishes one finished library scan into Compose state. The latest store maps and app lists are
 * always overwritten. The stable copies keep the last non-empty scan, so an empty result cannot
 * blank them. Marking the library loaded, recording the scan input token and clearing the
 * pull-refresh flag come last.
 */
package com.caltania.cmod.app.shell

import androidx.compose.runtime.MutableState
import com.caltania.cmod.feature.stores.epic.data.EpicGame
import com.caltania.cmod.feature.stores.gog.data.GOGGame
import com.caltania.cmod.feature.stores.steam.data.SteamApp

internal fun applyLibraryScan(
    gogMap: Map<Int, GOGGame>,
    epicMap: Map<Int, EpicGame>,
    merged: List<SteamApp>,
    sorted: List<SteamApp>,
    scanInputToken: Any?,
    gogByPseudoId: MutableState<Map<Int, GOGGame>>,
    epicByPseudoId: MutableState<Map<Int, EpicGame>>,
    mergedInstalledApps: MutableState<List<SteamApp>>,
    installedApps: MutableState<List<SteamApp>>,
    stableInstalledApps: MutableState<List<SteamApp>>,
    stableGogByPseudoId: MutableState<Map<Int, GOGGame>>,
    stableEpicByPseudoId: MutableState<Map<Int, EpicGame>>,
    libraryLoaded: MutableState<Boolean>,
    processedScanToken: MutableState<Any?>,
    pullRefreshing: MutableState<Boolean>,
) {
    gogByPseudoId.value = gogMap
    epicByPseudoId.value = epicMap
    mergedInstalledApps.value = merged
    installedApps.value = sorted
    // Only non-empty results replace the stable snapshot
    if (sorted.isNotEmpty()) {
        // The three stable values are written together, so the app list and both pseudo-id maps
        // come from the same scan.
        stableInstalledApps.value = sorted
        stableGogByPseudoId.value = gogMap
        stableEpicByPseudoId.value = epicMap
    }
    libraryLoaded.value = true
    // Records which scan input this result was built from.
    processedScanToken.value = scanInputToken
    pullRefreshing.value = false
}
