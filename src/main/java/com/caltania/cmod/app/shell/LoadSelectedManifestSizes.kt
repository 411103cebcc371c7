/*
 * Loads the download sizes for a GOG game plus its selected DLCs and publishes them into Compose
 * state, fetching through FetchInstallableManifestSizes on the IO dispatcher.
 */
package com.caltania.cmod.app.shell

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.caltania.cmod.feature.stores.gog.data.GOGGame
import com.caltania.cmod.feature.stores.gog.service.GOGManifestSizes
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class LoadSelectedManifestSizes(
    private val app: GOGGame,
    private val selectedDlcIds: SnapshotStateList<Int>,
    private val selectedManifestSizesDelegate: MutableState<GOGManifestSizes>,
) {
    suspend operator fun invoke() {
        val fetchSize = FetchInstallableManifestSizes(app, selectedDlcIds)
        val sizes =
            withContext(Dispatchers.IO) {
                fetchSize()
            }
        // The state is written only once the fetch has returned, back in the caller's context.
        selectedManifestSizesDelegate.value = sizes
    }
}
