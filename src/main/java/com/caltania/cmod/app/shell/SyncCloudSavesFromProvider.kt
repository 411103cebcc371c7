/*
 * Downloads cloud saves for the detail-screen game through CloudSyncHelper. Then, on the main
 * thread, it clears the busy flag and shows a success or failure toast naming the provider.
 */
package com.caltania.cmod.app.shell

import android.content.Context
import androidx.compose.runtime.MutableState
import com.caltania.cmod.R
import com.caltania.cmod.feature.sync.CloudSyncHelper
import com.caltania.cmod.feature.sync.google.GameSaveBackupManager
import com.caltania.cmod.runtime.container.Shortcut
import com.caltania.cmod.shared.ui.toast.WinToast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun syncCloudSavesFromProvider(
    context: Context,
    detailGameSource: GameSaveBackupManager.GameSource,
    detailGameId: String,
    detailShortcut: Shortcut?,
    detailProviderLabel: String,
    isWorking: MutableState<Boolean>,
) {
    // The download runs on the caller's dispatcher; only the UI updates switch context.
    val result =
        CloudSyncHelper.downloadCloudSaves(
            context,
            detailGameSource,
            detailGameId,
            detailShortcut,
        )
    withContext(Dispatchers.Main) {
        // Cleared whatever the result, so the busy state ends after each completed attempt.
        isWorking.value = false
        WinToast.show(
            context,
            context.getString(
                if (result) {
                    R.string.cloud_saves_sync_from_provider_success
                } else {
                    R.string.cloud_saves_sync_from_provider_failed
                },
                detailProviderLabel,
            ),
            0,
        )
    }
}
