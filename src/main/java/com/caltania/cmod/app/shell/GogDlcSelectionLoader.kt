/*
 * Loads a GOG game's DLC list and manifest sizes and publishes them into Compose state for DLC
 * selection. Both service calls run on Dispatchers.IO and are bundled into one GogInstallLoadData.
 * The state writes then happen after withContext returns, back on the caller's context. The
 * loading flag is set before the load and cleared only after the preselection is rebuilt.
 */
package com.caltania.cmod.app.shell

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.caltania.cmod.feature.stores.gog.data.GOGDlcInfo
import com.caltania.cmod.feature.stores.gog.data.GOGGame
import com.caltania.cmod.feature.stores.gog.service.GOGManifestSizes
import com.caltania.cmod.feature.stores.gog.service.GOGService
import com.caltania.cmod.feature.stores.steam.utils.PrefManager

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadGogDlcSelection(
    selectedDlcIds: SnapshotStateList<Int>,
    isLoading: MutableState<Boolean>,
    app: GOGGame,
    dlcApps: MutableState<List<GOGDlcInfo>>,
    dlcSizes: MutableState<Map<Int, GOGManifestSizes>>,
    selectedManifestSizes: MutableState<GOGManifestSizes>,
) {
    isLoading.value = true
    val loadData =
        withContext(Dispatchers.IO) {
            val dlcs =
                GOGService.getDLCForGameSuspend(
                    appId = app.id,
                    language = PrefManager.containerLanguage,
                )
            val sizes =
                dlcs
                    .mapNotNull { dlc ->
                        dlc.id.toIntOrNull()?.let {
                            it to
                                GOGManifestSizes(
                                    installSize = dlc.installSize,
                                    downloadSize = dlc.downloadSize,
                                )
                        }
                    }.toMap()
            val baseSizes =
                GOGService
                    .getInstallableSelectedManifestSizes(
                        appId = app.id,
                        language = PrefManager.containerLanguage,
                    )
            GogInstallLoadData(
                dlcs = dlcs,
                dlcSizes = sizes,
                baseManifestSizes = baseSizes,
            )
        }
    dlcApps.value = loadData.dlcs
    dlcSizes.value = loadData.dlcSizes
    // This holds the base game's sizes only and is kept apart from the per-DLC size map.
    selectedManifestSizes.value = loadData.baseManifestSizes
    // Preselect every DLC that is not installed yet
    selectedDlcIds.clear()
    // Clearing first means a reload replaces the earlier selection instead of adding to it. DLCs
    // whose ids don't parse are never preselected.
    loadData.dlcs
        .filterNot { it.isInstalled }
        .mapNotNull { it.id.toIntOrNull() }
        .forEach { selectedDlcIds.add(it) }
    isLoading.value = false
}
