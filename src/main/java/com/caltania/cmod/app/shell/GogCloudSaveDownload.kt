/*
 * Downloads a GOG game's cloud saves for one shortcut and then reports the outcome. run calls
 * CloudSyncHelper on whatever dispatcher the caller uses, then shows the boolean result, passing
 * along the provider label and the isWorking state.
 */
package com.caltania.cmod.app.shell

import android.content.Context

import androidx.compose.runtime.MutableState

import com.caltania.cmod.feature.stores.gog.data.GOGGame
import com.caltania.cmod.feature.sync.CloudSyncHelper
import com.caltania.cmod.feature.sync.google.GameSaveBackupManager
import com.caltania.cmod.runtime.container.Shortcut

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class GogCloudSaveDownload(
    private val context: Context,
    private val game: GOGGame,
    private val shortcut: Shortcut,
    private val gogProviderLabel: String,
    private val isWorking: MutableState<Boolean>,
) {
    suspend fun run() {
        val success =
            CloudSyncHelper.downloadCloudSaves(
                context,
                GameSaveBackupManager.GameSource.GOG,
                game.id,
                shortcut,
            )
        // The result is shown on Dispatchers.Main, so it reaches the UI thread even when the
        // download ran on a background dispatcher.
        withContext(Dispatchers.Main) {
            showCloudSavesSyncResult(context, success, gogProviderLabel, isWorking)
        }
    }
}
