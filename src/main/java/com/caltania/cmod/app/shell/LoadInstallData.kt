/*
 * Loads a Steam app's install data on the IO dispatcher, then writes it into the Compose state
 * holders passed in. The writes happen after withContext returns, so they run on the caller's
 * dispatcher and not on IO.
 */
package com.caltania.cmod.app.shell

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.caltania.cmod.feature.stores.steam.data.SteamApp
import com.caltania.cmod.feature.stores.steam.service.SteamService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadInstallData(
    selectedDlcIds: SnapshotStateList<Int>,
    app: SteamApp,
    dlcApps: MutableState<List<SteamApp>>,
    dlcSizes: MutableState<Map<Int, SteamService.ManifestSizes>>,
    installedDlcIds: MutableState<Set<Int>>,
    selectedManifestSizes: MutableState<SteamService.ManifestSizes>,
    baseInstallSize: MutableState<Long>,
    installed: MutableState<Boolean>,
    isLoading: MutableState<Boolean>,
) {
    val data =
        withContext(Dispatchers.IO) {
            loadSteamInstallData(app)
        }
    dlcApps.value = data.dlcApps
    dlcSizes.value = data.dlcSizes
    installedDlcIds.value = data.installedDlcIds
    // Already installed DLCs cannot be selected for installation.
    selectedDlcIds.removeAll(data.installedDlcIds)
    // The selection's sizes start as the base sizes. refreshManifestSizes can replace them later
    // when the DLC selection changes.
    selectedManifestSizes.value = data.baseManifestSizes
    baseInstallSize.value = data.baseManifestSizes.installSize
    installed.value = data.installed
    // Cleared only after every other value has been written.
    isLoading.value = false
}
