package com.caltania.cmod.app.shell

import com.caltania.cmod.feature.stores.epic.data.EpicGame
import com.caltania.cmod.feature.stores.gog.data.GOGGame
import com.caltania.cmod.feature.stores.steam.data.SteamApp
import com.caltania.cmod.runtime.container.Shortcut
import java.io.File

/** The launcher of a library entry: a GOG game's by its GOG id, else as [UnifiedActivity.findShortcutForGame]. */
fun UnifiedActivity.findLibraryArtworkShortcut(shortcuts: List<Shortcut>, app: SteamApp, gogGame: GOGGame?, epicGame: EpicGame?): Shortcut? =
    if (gogGame != null) {
        shortcuts.firstOrNull { it.getExtra("game_source") == "GOG" && it.getExtra("gog_id") == gogGame.id }
    } else {
        findShortcutForGame(shortcuts, app, app.id < 0, epicGame != null, epicGame?.id ?: app.id)
    }

/** True when the launcher names a custom artwork file under [extraKey] and the file is there. */
fun UnifiedActivity.hasExistingArtwork(shortcut: Shortcut, extraKey: String): Boolean =
    shortcut.getExtra(extraKey).let { it.isNotBlank() && File(it).isFile }

/**
 * The StoreArtworkCache slots custom artwork hides: the wide header once both the grid and the
 * list show custom art, the carousel capsule, and the hero behind a custom game card.
 */
fun UnifiedActivity.customArtworkOverrideSlots(
    app: SteamApp,
    gogGame: GOGGame?,
    epicGame: EpicGame?,
    hasCustomArtwork: Boolean,
    hasCustomGridArtwork: Boolean,
    hasCustomCarouselArtwork: Boolean,
    hasCustomListArtwork: Boolean,
    hasGameCardArtwork: Boolean,
): Set<String> = buildSet {
    if ((hasCustomArtwork || hasCustomGridArtwork) && (hasCustomArtwork || hasCustomListArtwork)) add("header")
    if (hasCustomArtwork || hasCustomCarouselArtwork) add("capsule")
    if (hasGameCardArtwork) add("hero")
}

/** Where StoreArtworkCache keeps the entry's store artwork; null for custom games. */
fun UnifiedActivity.artworkCacheId(app: SteamApp, gogGame: GOGGame?, epicGame: EpicGame?): UnifiedActivity.ArtworkCacheId? =
    when {
        gogGame != null -> UnifiedActivity.ArtworkCacheId("gog", gogGame.id)
        epicGame != null -> UnifiedActivity.ArtworkCacheId("epic", epicGame.id.toString())
        app.id > 0 && app.id < UnifiedActivity.EPIC_ID_OFFSET -> UnifiedActivity.ArtworkCacheId("steam", app.id.toString())
        else -> null
    }
