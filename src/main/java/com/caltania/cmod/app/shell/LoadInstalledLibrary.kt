/*
 * Builds the installed library from Steam, custom, Epic and GOG apps, then switches to
 * Dispatchers.Main to publish it through applyLibraryScan. Epic and GOG entries become SteamApp
 * records under pseudo ids, and the same ids key the maps that lead back to the store objects. The
 * merged list keeps source order, while a second copy is sorted by last-played time read from
 * shared preferences.
 */
package com.caltania.cmod.app.shell

import android.content.Context
import androidx.compose.runtime.MutableState
import com.caltania.cmod.feature.stores.epic.data.EpicGame
import com.caltania.cmod.feature.stores.gog.data.GOGGame
import com.caltania.cmod.feature.stores.steam.data.SteamApp
import com.caltania.cmod.feature.stores.steam.service.SteamService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadInstalledLibrary(
    steamApps: List<SteamApp>,
    epicApps: List<EpicGame>,
    gogApps: List<GOGGame>,
    context: Context,
    activity: UnifiedActivity,
    customApps: MutableState<List<SteamApp>>,
    scanInputToken: Any?,
    gogByPseudoId: MutableState<Map<Int, GOGGame>>,
    epicByPseudoId: MutableState<Map<Int, EpicGame>>,
    mergedInstalledApps: MutableState<List<SteamApp>>,
    installedApps: MutableState<List<SteamApp>>,
    stableInstalledApps: MutableState<List<SteamApp>>,
    stableGogByPseudoId: MutableState<Map<Int, GOGGame>>,
    stableEpicByPseudoId: MutableState<Map<Int, EpicGame>>,
    libraryLoaded: MutableState<Boolean>,
    processedScanToken: MutableState<Any?>,
    pullRefreshing: MutableState<Boolean>,
) {
    // Steam installation is checked through SteamService by app id, while Epic and GOG entries
    // carry their own installed flag.
    val steam = steamApps.filter { SteamService.isAppInstalled(it.id) }
    val epic = epicApps.filter { it.isInstalled }
    val gog = gogApps.filter { it.isInstalled }
    // mappedGog below calls the same gogPseudoId function, so each GOG list entry's id finds its
    // GOGGame in this map.
    val gogMap = gog.associateBy { activity.gogPseudoId(it.id) }
    // Epic games are keyed by a pseudo id offset past the Steam id range
    val epicMap = epic.associateBy { it.id + 2000000000 }
    // Every stored playtime entry is read in one call, and the whole map goes to
    // PlaytimeComparator, which looks up each app's name followed by _last_played.
    val sharedPrefs = context.getSharedPreferences("playtime_stats", Context.MODE_PRIVATE)
    val allPlaytime = sharedPrefs.all
    val mappedEpic =
        epic.map {
            // For example, an Epic game with id 42 becomes a SteamApp with id 2000000042, which is
            // also its key in epicMap.
            SteamApp(id = it.id + 2000000000, name = it.title, developer = it.developer, installPath = it.installPath)
        }
    val mappedGog =
        gog.map {
            SteamApp(
                id = activity.gogPseudoId(it.id),
                name = it.title,
                developer = it.developer,
                installPath = it.installPath,
            )
        }
    // The order is installed Steam apps, then custom apps, then Epic, then GOG. sortedWith is
    // stable, so apps with equal last-played times keep this order.
    val merged = steam + customApps.value + mappedEpic + mappedGog
    val sorted = merged.sortedWith(PlaytimeComparator(allPlaytime))
    // Every MutableState write for the scan happens inside this main-dispatcher block.
    withContext(Dispatchers.Main) {
        applyLibraryScan(
            gogMap = gogMap,
            epicMap = epicMap,
            merged = merged,
            sorted = sorted,
            scanInputToken = scanInputToken,
            gogByPseudoId = gogByPseudoId,
            epicByPseudoId = epicByPseudoId,
            mergedInstalledApps = mergedInstalledApps,
            installedApps = installedApps,
            stableInstalledApps = stableInstalledApps,
            stableGogByPseudoId = stableGogByPseudoId,
            stableEpicByPseudoId = stableEpicByPseudoId,
            libraryLoaded = libraryLoaded,
            processedScanToken = processedScanToken,
            pullRefreshing = pullRefreshing,
        )
    }
}
