/*
 * Recomputes the manifest sizes for the current DLC selection on the IO dispatcher and stores the
 * result in the shared state.
 */
package com.caltania.cmod.app.shell

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.caltania.cmod.feature.stores.steam.data.SteamApp
import com.caltania.cmod.feature.stores.steam.service.SteamService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun refreshManifestSizes(
    app: SteamApp,
    selectedDlcIds: SnapshotStateList<Int>,
    selectedManifestSizes: MutableState<SteamService.ManifestSizes>,
) {
    val sizes =
        withContext(Dispatchers.IO) {
            loadInstallableSelectedSizes(app, selectedDlcIds)
        }
    // Written after leaving IO, on the caller's dispatcher.
    selectedManifestSizes.value = sizes
}
