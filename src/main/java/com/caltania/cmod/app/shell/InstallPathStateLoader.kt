/*
 * Checks each key's install path on the IO dispatcher, then stores the whole key-to-installed map
 * in the given state holder at once.
 */
package com.caltania.cmod.app.shell

import androidx.compose.runtime.MutableState

import kotlin.Pair

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun <K> loadInstallPathStateMap(
    entries: List<Pair<K, String?>>,
    stateHolder: MutableState<Map<K, Boolean>>,
) {
    val nextState =
        withContext(Dispatchers.IO) {
            buildInstallPathStateMap(entries)
        }
    stateHolder.value = nextState
}
