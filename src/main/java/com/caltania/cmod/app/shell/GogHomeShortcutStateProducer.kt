/*
 * Fills a Compose produceState holder with a GOG game's home-shortcut state, running the loader on
 * Dispatchers.IO off the caller's thread and assigning the value once loading finishes.
 */
package com.caltania.cmod.app.shell

import android.content.Context

import androidx.compose.runtime.ProduceStateScope

import com.caltania.cmod.feature.stores.gog.data.GOGGame

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class GogHomeShortcutStateProducer(
    private val context: Context,
    private val game: GOGGame,
) {
    suspend fun produce(scope: ProduceStateScope<UnifiedActivity.HomeShortcutUiState>) {
        scope.value =
            withContext(Dispatchers.IO) {
                GogHomeShortcutLoader(context, game).load()
            }
    }
}
