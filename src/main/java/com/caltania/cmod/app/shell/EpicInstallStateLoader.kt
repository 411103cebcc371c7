/*
 * Computes each Epic game's installed flag on the IO dispatcher, then publishes the finished map
 * to a Compose state holder.
 */
package com.caltania.cmod.app.shell

import android.content.Context

import androidx.compose.runtime.MutableState

import com.caltania.cmod.feature.stores.epic.data.EpicGame

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadEpicInstallStateMap(
    apps: List<EpicGame>,
    context: Context,
    stateHolder: MutableState<Map<Int, Boolean>>,
) {
    val nextState =
        withContext(Dispatchers.IO) {
            buildEpicInstallStateMap(apps, context)
        }
    // The map is assigned only after withContext returns, so observers get one complete map at
    // once.
    stateHolder.value = nextState
}
