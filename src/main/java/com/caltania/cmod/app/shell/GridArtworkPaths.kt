/*
 * Builds a map from app id to the grid artwork path kept in the matching shortcut's extras,
 * dropping apps whose path is null, blank or points to no file. A GOG entry for the id switches
 * matching to the GOG source and id extras; otherwise the activity's lookup is used.
 */
package com.caltania.cmod.app.shell

import com.caltania.cmod.feature.shortcuts.LibraryShortcutArtwork
import com.caltania.cmod.feature.stores.gog.data.GOGGame
import com.caltania.cmod.feature.stores.steam.data.SteamApp
import com.caltania.cmod.runtime.container.Shortcut
import java.io.File

internal fun gridArtworkPaths(
    appsSnapshot: List<SteamApp>,
    gogSnapshot: Map<Int, GOGGame>,
    shortcutsSnapshot: List<Shortcut>,
    activity: UnifiedActivity,
): Map<Int, String> =
    appsSnapshot
        .mapNotNull { app ->
            val gogGame = gogSnapshot[app.id]
            val isCustom = app.id < 0
            // Epic games use ids offset by 2000000000
            val isEpic = app.id >= 2000000000
            val gameId = if (isEpic) app.id - 2000000000 else 0
            val paths = if (gogGame != null) {
                shortcutsSnapshot.find {
                    it.getExtra("game_source") == "GOG" && it.getExtra("gog_id") == gogGame.id
                }?.getExtra(LibraryShortcutArtwork.LibraryArtworkSlot.GRID.extraKey)
            } else {
                activity.findShortcutForGame(shortcutsSnapshot, app, isCustom, isEpic, gameId)
                    ?.getExtra(LibraryShortcutArtwork.LibraryArtworkSlot.GRID.extraKey)
            }
            // If an id appears twice in the snapshot, toMap keeps the last entry that passes this
            // check.
            if (!paths.isNullOrBlank() && File(paths).exists()) {
                app.id to paths
            } else {
                null
            }
        }.toMap()
