/*
 * Builds per-app artwork path maps for the library view and orders apps by when they were last
 * played. The refresh reads the app, GOG and shortcut states once, builds five path maps one after
 * another on the IO dispatcher, and only then writes all of them to the caller's states. The sort
 * reads last-played times from the "playtime_stats" shared preferences.
 */
package com.caltania.cmod.app.shell

import android.content.Context
import androidx.compose.runtime.MutableState
import com.caltania.cmod.feature.shortcuts.LibraryShortcutArtwork
import com.caltania.cmod.feature.stores.gog.data.GOGGame
import com.caltania.cmod.feature.stores.steam.data.SteamApp
import com.caltania.cmod.runtime.container.Shortcut
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun UnifiedActivity.refreshLibraryCarouselArtwork(
    installedApps: MutableState<List<SteamApp>>,
    gogByPseudoId: MutableState<Map<Int, GOGGame>>,
    cachedShortcuts: MutableState<List<Shortcut>>,
    context: Context,
    customArtworkPathByAppId: MutableState<Map<Int, String>>,
    customGridArtworkPathByAppId: MutableState<Map<Int, String>>,
    customCarouselArtworkPathByAppId: MutableState<Map<Int, String>>,
    customListArtworkPathByAppId: MutableState<Map<Int, String>>,
    customIconPathByAppId: MutableState<Map<Int, String>>,
    stableCustomArtworkPathByAppId: MutableState<Map<Int, String>>,
    stableCustomGridArtworkPathByAppId: MutableState<Map<Int, String>>,
    stableCustomCarouselArtworkPathByAppId: MutableState<Map<Int, String>>,
    stableCustomListArtworkPathByAppId: MutableState<Map<Int, String>>,
    stableCustomIconPathByAppId: MutableState<Map<Int, String>>,
) {
    // These are read once, before the first suspension, so all five maps come from the same lists
    // even if the states change while IO work runs.
    val apps = installedApps.value
    val gogMap = gogByPseudoId.value
    val shortcuts = cachedShortcuts.value
    val hPaths = withContext(Dispatchers.IO) {
        artworkPaths(apps, gogMap, shortcuts, this@refreshLibraryCarouselArtwork)
    }
    val gridPaths = withContext(Dispatchers.IO) {
        gridArtworkPaths(apps, gogMap, shortcuts, this@refreshLibraryCarouselArtwork)
    }
    val carouselPaths = withContext(Dispatchers.IO) {
        carouselArtworkPaths(apps, gogMap, shortcuts, this@refreshLibraryCarouselArtwork)
    }
    // List artwork is resolved here rather than by a helper. A GOG game matches a shortcut by its
    // "gog_id" extra; other apps go through findShortcutForGame.
    val listPaths = withContext(Dispatchers.IO) {
        val map = mutableMapOf<Int, String>()
        for (app in apps) {
            val gog = gogMap[app.id]
            // Negative ids mark custom games.
            val isCustom = app.id < 0
            // Epic games use app ids offset by 2,000,000,000
            val isEpic = app.id >= 2_000_000_000
            // For example, id 2_000_000_123 gives epicId 123; non-Epic apps pass 0.
            val epicId = if (isEpic) app.id - 2_000_000_000 else 0
            val shortcut = if (gog != null) {
                shortcuts.firstOrNull { it.getExtra("game_source") == "GOG" && it.getExtra("gog_id") == gog.id }
            } else {
                findShortcutForGame(shortcuts, app, isCustom, isEpic, epicId)
            }
            val path = shortcut?.getExtra(LibraryShortcutArtwork.LibraryArtworkSlot.LIST.extraKey)
            // A blank path, or one whose file no longer exists, leaves the app out of the map, not
            // mapped to null.
            if (!path.isNullOrBlank() && File(path).exists()) {
                map[app.id] = path
            }
        }
        map
    }
    val iconPaths = withContext(Dispatchers.IO) {
        customIconPaths(apps, context)
    }
    // All maps are assigned after every IO block has finished, so observers never see a mix of old
    // and new maps.
    customArtworkPathByAppId.value = hPaths
    customGridArtworkPathByAppId.value = gridPaths
    customCarouselArtworkPathByAppId.value = carouselPaths
    customListArtworkPathByAppId.value = listPaths
    customIconPathByAppId.value = iconPaths
    // The stable maps keep their last values while the app list is empty
    if (apps.isNotEmpty()) {
        stableCustomArtworkPathByAppId.value = hPaths
        stableCustomGridArtworkPathByAppId.value = gridPaths
        stableCustomCarouselArtworkPathByAppId.value = carouselPaths
        stableCustomListArtworkPathByAppId.value = listPaths
        stableCustomIconPathByAppId.value = iconPaths
    }
}

/**
 * Apps with no entry, or a value that is not a Long, count as 0 and sort last. sortedByDescending
 * is stable, so ties keep their merged order.
 */
internal suspend fun libraryCarouselSortedApps(
    context: Context,
    mergedInstalledApps: MutableState<List<SteamApp>>,
): List<SteamApp> {
    val prefs = context.getSharedPreferences("playtime_stats", Context.MODE_PRIVATE)
    val all = prefs.all
    return mergedInstalledApps.value.sortedByDescending { app ->
        val baseName = if (app.id >= 1_000_000_000 || app.id < 0) {
            app.name
        } else {
            app.name.replace(LIBRARY_NAME_SANITIZE_REGEX, "")
        }
        (all["${baseName}_last_played"] as? Long) ?: 0L
    }
}
