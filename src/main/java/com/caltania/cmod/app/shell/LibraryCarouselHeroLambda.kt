/*
 * Picks a backdrop image for the focused carousel entry and stores it in the activity's immersive
 * background state. It falls back to the first displayed app, waits 200ms, and then matches a
 * shortcut. A custom artwork file wins; otherwise a hero or primary store reference becomes an
 * image model.
 */
package com.caltania.cmod.app.shell

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.caltania.cmod.feature.stores.common.StoreArtworkCache
import com.caltania.cmod.feature.stores.epic.data.EpicGame
import com.caltania.cmod.feature.stores.gog.data.GOGGame
import com.caltania.cmod.feature.stores.steam.data.SteamApp
import com.caltania.cmod.runtime.container.Shortcut

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Resolves the immersive hero image for the focused Library carousel game
 * after a 200ms delay, preferring a shortcut's custom game-card artwork.
 */
internal class LibraryCarouselHeroLambda(
    private val displayedApps: List<SteamApp>,
    private val activity: UnifiedActivity?,
    private val visibleGogByPseudoId: Map<Int, GOGGame>,
    private val visibleEpicByPseudoId: Map<Int, EpicGame>,
    private val owner: UnifiedActivity,
    private val immersiveShortcutsState: MutableState<List<Shortcut>?>,
    private val focusIndexState: State<Int>,
    private val context: Context,
) {
    suspend operator fun invoke() {
        // Until shortcuts load, it returns without clearing the backdrop, so the previous image
        // stays.
        val shortcuts = immersiveShortcutsState.value ?: return
        val sel = displayedApps.getOrNull(focusIndexState.value) ?: displayedApps.firstOrNull()
        if (sel == null) {
            activity?.immersiveBackgroundRef?.value = null // Clear the backdrop when no game is selected
            return
        }
        // delay can be cancelled, so a cancellation during this wait skips both the lookup and the
        // write.
        delay(200)

        val gog = visibleGogByPseudoId[sel.id]
        val epic = visibleEpicByPseudoId[sel.id]
        // Negative ids mark custom entries, and ids from 2000000000 up are Epic, so 2000000042
        // gives epicId 42.
        val isCustom = sel.id < 0
        val isEpic = sel.id >= 2000000000
        val epicId = if (isEpic) sel.id - 2000000000 else 0
        // A GOG entry needs both game_source "GOG" and a matching gog_id.
        val matchingShortcut = if (gog != null) {
            shortcuts.firstOrNull { it.getExtra("game_source") == "GOG" && it.getExtra("gog_id") == gog.id }
        } else {
            owner.findShortcutForGame(shortcuts, sel, isCustom, isEpic, epicId)
        }

        val model = withContext(Dispatchers.IO) {
            CustomHeroFileLambda(matchingShortcut).invoke()
        } ?: activity?.let { StoreArtworkCache.heroRef(sel, gog, epic) ?: StoreArtworkCache.primaryRef(sel, gog, epic, false, false) }?.let { StoreArtworkCache.imageModel(context, it) }
        activity?.immersiveBackgroundRef?.value = model
    }
}
