/*
 * Walks the visible installed apps in order and matches each one to its GOG and Epic entries by
 * the app's id. It finds which artwork slots custom artwork overrides, deletes those slots from
 * the store artwork cache on the IO dispatcher, and collects only that app's remaining store refs.
 * All collected refs are then cached in one batch. The function reads cachedShortcuts and writes
 * artworkCacheRefreshKey, which is the only state it changes.
 */
package com.caltania.cmod.app.shell

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.caltania.cmod.feature.shortcuts.LibraryShortcutArtwork
import com.caltania.cmod.feature.stores.common.StoreArtworkCache
import com.caltania.cmod.feature.stores.epic.data.EpicGame
import com.caltania.cmod.feature.stores.gog.data.GOGGame
import com.caltania.cmod.feature.stores.steam.data.SteamApp
import com.caltania.cmod.runtime.container.Shortcut
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Drops cached store artwork for slots overridden by custom artwork, caches the rest,
// and bumps the refresh key when anything changed.
suspend fun refreshLibraryCarouselArtworkCache(
    visibleInstalledApps: List<SteamApp>,
    visibleGogByPseudoId: Map<Int, GOGGame>,
    visibleEpicByPseudoId: Map<Int, EpicGame>,
    activity: UnifiedActivity,
    visibleCustomArtworkPathByAppId: Map<Int, String?>,
    visibleCustomGridArtworkPathByAppId: Map<Int, String?>,
    visibleCustomCarouselArtworkPathByAppId: Map<Int, String?>,
    visibleCustomListArtworkPathByAppId: Map<Int, String?>,
    cachedShortcuts: MutableState<List<Shortcut>>,
    context: Context,
    artworkCacheRefreshKey: MutableIntState,
) {
    // This is set to true once any deletion reports true and is never reset, so a single deleted
    // slot across all apps is enough to bump the key.
    var deletedCustomOverrides = false
    val refs =
        visibleInstalledApps
            .flatMap { app ->
                val gogGame = visibleGogByPseudoId[app.id]
                val epicGame = visibleEpicByPseudoId[app.id]
                // A map entry that holds null counts the same as a missing entry, meaning that
                // slot has no custom artwork.
                val hasCustomArtwork = visibleCustomArtworkPathByAppId[app.id] != null
                val hasCustomGridArtwork = visibleCustomGridArtworkPathByAppId[app.id] != null
                val hasCustomCarouselArtwork = visibleCustomCarouselArtworkPathByAppId[app.id] != null
                val hasCustomListArtwork = visibleCustomListArtworkPathByAppId[app.id] != null
                val shortcut =
                    activity.findLibraryArtworkShortcut(
                        shortcuts = cachedShortcuts.value,
                        app = app,
                        gogGame = gogGame,
                        epicGame = epicGame,
                    )
                // The check short-circuits: when no shortcut matches, hasExistingArtwork is not
                // called and the game-card slot counts as having no artwork.
                val hasGameCardArtwork =
                    shortcut != null &&
                        activity.hasExistingArtwork(
                            shortcut,
                            LibraryShortcutArtwork.LibraryArtworkSlot.GAME_CARD.extraKey,
                        )
                val overriddenSlots =
                    activity.customArtworkOverrideSlots(
                        app = app,
                        gogGame = gogGame,
                        epicGame = epicGame,
                        hasCustomArtwork = hasCustomArtwork,
                        hasCustomGridArtwork = hasCustomGridArtwork,
                        hasCustomCarouselArtwork = hasCustomCarouselArtwork,
                        hasCustomListArtwork = hasCustomListArtwork,
                        hasGameCardArtwork = hasGameCardArtwork,
                    )
                if (overriddenSlots.isNotEmpty()) {
                    val cacheId = activity.artworkCacheId(app, gogGame, epicGame)
                    // Apps without a cache id skip the deletion, but their refs are still filtered
                    // by overriddenSlots below.
                    if (cacheId != null) {
                        // flatMap is inline, so this suspending call is allowed here, and
                        // deletions run one app at a time.
                        val deletedCustom = withContext(Dispatchers.IO) {
                            deleteLibraryCarouselOverriddenSlots(context, cacheId, overriddenSlots)
                        }
                        // Deletions that return true, false, false across three apps leave the
                        // flag true.
                        deletedCustomOverrides = deletedCustomOverrides || deletedCustom
                    }
                }
                // If overriddenSlots holds one slot, every ref of this app except that slot goes
                // on to the cache step.
                StoreArtworkCache
                    .libraryRefs(app, gogGame, epicGame)
                    .filterNot { overriddenSlots.contains(it.slot) }
            }
    val cachedAny =
        cacheLibraryCarouselRefs(
            context = context,
            refs = refs,
        )
    // The key goes up by exactly one per call however many apps changed, for example from 3 to 4.
    if (cachedAny || deletedCustomOverrides) {
        artworkCacheRefreshKey.intValue = artworkCacheRefreshKey.intValue + 1
    }
}
