/*
 * Copies the focused hero entry into the detail state each time the flow it collects emits. Reads
 * come from three observed states, and writes go to the GOG and app detail holders.
 */
package com.caltania.cmod.app.shell

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.caltania.cmod.feature.stores.gog.data.GOGGame
import com.caltania.cmod.feature.stores.steam.data.SteamApp
import kotlinx.coroutines.flow.FlowCollector

/**
 * FlowCollector that promotes the current hero focus to the detail-view state
 * on every emitted tick.
 */
internal class HeroDetailCollector(
    private val heroApps: State<List<SteamApp>>,
    private val heroFocus: State<Int>,
    private val heroGogMap: State<Map<Int, GOGGame>>,
    private val detailGogGame: MutableState<GOGGame?>,
    private val detailApp: MutableState<SteamApp?>,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        val list = heroApps.value
        // An out-of-range focus falls back to the first hero. An empty list returns early and
        // leaves both detail values unchanged.
        val app = list.getOrNull(heroFocus.value) ?: list.firstOrNull() ?: return
        // A missing key yields null, so a GOG entry left from a previous app is cleared before
        // detailApp changes.
        detailGogGame.value = heroGogMap.value[app.id]
        detailApp.value = app
    }
}
