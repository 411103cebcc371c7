/*
 * Downloads cloud saves for one shortcut through the sync helper, then passes the Boolean outcome,
 * the provider label and the working flag to the result display.
 */
package com.caltania.cmod.app.shell

import android.content.Context
import androidx.compose.runtime.MutableState
import com.caltania.cmod.feature.sync.CloudSyncHelper
import com.caltania.cmod.feature.sync.google.GameSaveBackupManager
import com.caltania.cmod.runtime.container.Shortcut
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun downloadCloudSavesAndNotify(
    context: Context,
    gameSource: GameSaveBackupManager.GameSource,
    gameIdStr: String,
    shortcut: Shortcut,
    providerLabel: String,
    isWorking: MutableState<Boolean>,
) {
    val success =
        CloudSyncHelper.downloadCloudSaves(
            context,
            gameSource,
            gameIdStr,
            shortcut,
        )
    // The result display runs only after the download finishes, and on the main dispatcher because
    // it works with UI state.
    withContext(Dispatchers.Main) {
        showCloudSavesSyncResult(context, success, providerLabel, isWorking)
    }
}
