package com.caltania.cmod.app.shell

import androidx.compose.runtime.MutableState
import com.caltania.cmod.feature.stores.steam.data.SteamApp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Loads the install states of the given Steam apps on the IO dispatcher
 * and stores the resulting map in [installStateMap].
 */
internal suspend fun loadSteamInstallStates(
    apps: List<SteamApp>,
    installStateMap: MutableState<Map<Int, Boolean>>,
) {
    val map =
        withContext(Dispatchers.IO) {
            buildSteamInstallStateMap(apps)
        }
    // Written after withContext returns, so back on the caller's dispatcher, and as one whole map,
    // never partly filled.
    installStateMap.value = map
}
