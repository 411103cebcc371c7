/*
 * Asks the Steam service for the installable manifest sizes of an app plus the selected DLC ids.
 * toList copies the selection, so the call works on a fixed list.
 */
package com.caltania.cmod.app.shell

import androidx.compose.runtime.snapshots.SnapshotStateList
import com.caltania.cmod.feature.stores.steam.data.SteamApp
import com.caltania.cmod.feature.stores.steam.service.SteamService

internal suspend fun loadInstallableSelectedSizes(
    app: SteamApp,
    selectedDlcIds: SnapshotStateList<Int>,
): SteamService.ManifestSizes =
    SteamService.getInstallableSelectedManifestSizes(
        app.id,
        selectedDlcIds.toList(),
    )
