/*
 * Wraps the GOG query for installable manifest sizes of one game as a suspend callable, passing
 * the container language preference and the chosen DLC ids.
 */
package com.caltania.cmod.app.shell

import androidx.compose.runtime.snapshots.SnapshotStateList
import com.caltania.cmod.feature.stores.gog.data.GOGGame
import com.caltania.cmod.feature.stores.gog.service.GOGService
import com.caltania.cmod.feature.stores.steam.utils.PrefManager

internal class FetchInstallableManifestSizes(
    private val app: GOGGame,
    private val selectedDlcIds: SnapshotStateList<Int>,
) {
    suspend operator fun invoke() =
        GOGService.getInstallableSelectedManifestSizes(
            app.id,
            PrefManager.containerLanguage,
            selectedDlcIds.toList(),
        )
}
