/*
 * Starts a Steam download of an app with the chosen DLCs, then closes the dialog through the main
 * dispatcher.
 */
package com.caltania.cmod.app.shell

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.caltania.cmod.feature.stores.steam.data.SteamApp
import com.caltania.cmod.feature.stores.steam.service.SteamService

internal suspend fun startInstall(
    dlcItems: List<StoreDlcItem>,
    app: SteamApp,
    selectedDlcIds: SnapshotStateList<Int>,
    customPath: MutableState<String?>,
    onDismissRequest: () -> Unit,
) {
    // Keeps only DLCs that are selected and not installed. With 5 and 7 selected and 7 installed,
    // this gives [5].
    val dlcAppIds =
        dlcItems
            .filter { !it.isInstalled && selectedDlcIds.contains(it.id) }
            .map { it.id }
    SteamService.downloadApp(
        app.id,
        dlcAppIds,
        false,
        customPath.value.orEmpty(),
    )
    dismissDialog(onDismissRequest)
}
