/*
 * Runs the GOG install checks on Dispatchers.IO, away from the caller's thread, then replaces the
 * state holder's map once the whole result is ready.
 */
package com.caltania.cmod.app.shell

import androidx.compose.runtime.MutableState

import com.caltania.cmod.feature.stores.gog.data.GOGGame

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadGogInstallStateMap(
    apps: List<GOGGame>,
    stateHolder: MutableState<Map<String, Boolean>>,
) {
    val nextState =
        withContext(Dispatchers.IO) {
            buildGogInstallStateMap(apps)
        }
    stateHolder.value = nextState
}
