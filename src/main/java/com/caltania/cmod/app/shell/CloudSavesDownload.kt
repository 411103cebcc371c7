/*
 * Downloads one game's cloud saves from a sync provider, then clears the caller's busy flag and
 * shows a toast naming the provider. The download runs in the caller's coroutine context, and only
 * the state write and toast switch to the main thread. Once the download call returns, isWorking
 * is cleared whatever the result.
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

internal suspend fun downloadCloudSavesForGame(
    context: Context,
    detailGameSource: GameSaveBackupManager.GameSource,
    detailGameId: String,
    detailShortcut: Shortcut?,
    detailProviderLabel: String,
    isWorking: MutableState<Boolean>,
) {
    // The Boolean result picks the message below: true gives the success string and false the
    // failure string.
    val downloaded =
        CloudSyncHelper.downloadCloudSaves(
            context,
            detailGameSource,
            detailGameId,
            detailShortcut,
        )
    // Compose state writes and toasts are done on the main thread, after the download has
    // finished.
    withContext(Dispatchers.Main) {
        isWorking.value = false
        WinToast.show(
            context,
            if (downloaded) {
                context.getString(
                    R.string.cloud_saves_sync_from_provider_success,
                    detailProviderLabel,
                )
            } else {
                context.getString(
                    R.string.cloud_saves_sync_from_provider_failed,
                    detailProviderLabel,
                )
            },
            0,
        )
    }
}
