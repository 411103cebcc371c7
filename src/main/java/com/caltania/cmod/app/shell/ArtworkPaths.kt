/*
 * Maps each app id to an icon image path taken from the extras of its matching shortcut, keeping
 * only paths whose files exist. Apps found in the GOG snapshot are matched by game source and GOG
 * id; all other apps go through the activity's shortcut lookup, which gets custom and Epic flags
 * derived from the id.
 */
package com.caltania.cmod.app.shell

import com.caltania.cmod.feature.stores.gog.data.GOGGame
import com.caltania.cmod.feature.stores.steam.data.SteamApp
import com.caltania.cmod.runtime.container.Shortcut
import java.io.File

internal fun artworkPaths(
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
            // For example, id 2000000123 gives gameId 123, while any lower id passes 0.
            val gameId = if (isEpic) app.id - 2000000000 else 0
            val paths = if (gogGame != null) {
                val shortcut = shortcutsSnapshot.find {
                    it.getExtra("game_source") == "GOG" && it.getExtra("gog_id") == gogGame.id
                }
                if (shortcut != null) {
                    val custom = shortcut.getExtra("customLibraryIconPath")
                    // A blank icon path falls back to the cover art path, while a null one stays
                    // null.
                    if (custom != null && custom.isBlank()) shortcut.getExtra("customCoverArtPath") else custom
                } else null
            } else {
                val shortcut = activity.findShortcutForGame(shortcutsSnapshot, app, isCustom, isEpic, gameId)
                if (shortcut != null) {
                    val custom = shortcut.getExtra("customLibraryIconPath")
                    if (custom != null && custom.isBlank()) shortcut.getExtra("customCoverArtPath") else custom
                } else null
            }
            // Apps without an existing file are dropped, so their ids are absent from the returned
            // map.
            if (!paths.isNullOrBlank() && File(paths).exists()) {
                app.id to paths
            } else {
                null
            }
        }.toMap()
