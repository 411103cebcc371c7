/*
 * Restores one save-history entry by choosing a provider from the entry's storage type, then
 * reports the outcome and asks the history list to reload. It sets restoreInProgress to true
 * before the restore and back to false after it. The notify message depends only on
 * result.success, so the failure message from an individual provider is not shown. Because it is a
 * suspend function, callers must run it inside a coroutine.
 */
package com.caltania.cmod.feature.sync.ui

import android.app.Activity
import android.content.Context
import android.widget.Toast
import com.caltania.cmod.R
import com.caltania.cmod.feature.steamcloudsync.SteamCloudHistoryProvider
import com.caltania.cmod.feature.steamcloudsync.SteamSaveSnapshotManager
import com.caltania.cmod.feature.stores.epic.service.EpicCloudHistoryProvider
import com.caltania.cmod.feature.stores.gog.service.GOGCloudHistoryProvider
import com.caltania.cmod.feature.sync.google.GameSaveBackupManager
import com.caltania.cmod.runtime.container.Container

/**
 * Each branch produces a BackupResult. Only the Google branch passes the whole entry and
 * gameSource, and only the Steam branches use target.fileId together with the container.
 */
internal suspend fun restoreSaveFromHistory(
    target: GameSaveBackupManager.BackupHistoryEntry,
    gameId: String,
    activity: Activity,
    targetContainer: Container,
    context: Context,
    targetContainerId: Int?,
    gameSource: GameSaveBackupManager.GameSource,
    notify: (String, Int) -> Unit,
    restoreInProgress: androidx.compose.runtime.MutableState<Boolean>,
    historyRefreshKey: androidx.compose.runtime.MutableState<Int>,
) {
    restoreInProgress.value = true
    val result =
        when (target.storage) {
            GameSaveBackupManager.BackupStorage.STEAM_CLOUD -> {
                // A numeric id is required: "440" becomes 440 and calls the provider, but "abc"
                // becomes null and gives a failed result without any restore.
                val steamAppId = gameId.toIntOrNull()
                if (steamAppId != null) {
                    SteamCloudHistoryProvider.restoreSaveGroup(
                        activity,
                        steamAppId,
                        target.fileId,
                        targetContainer,
                    )
                } else {
                    GameSaveBackupManager.BackupResult(
                        false,
                        context.getString(R.string.cloud_saves_invalid_app_id),
                    )
                }
            }
            GameSaveBackupManager.BackupStorage.STEAM_LOCAL -> {
                val steamAppId = gameId.toIntOrNull()
                if (steamAppId != null) {
                    SteamSaveSnapshotManager.restoreFromEntry(
                        activity,
                        steamAppId,
                        target.fileId,
                        targetContainer,
                    )
                } else {
                    GameSaveBackupManager.BackupResult(
                        false,
                        context.getString(R.string.cloud_saves_invalid_app_id),
                    )
                }
            }
            GameSaveBackupManager.BackupStorage.EPIC_CLOUD -> {
                // Epic is given the context and not the container, so where the files are restored
                // is left to the provider.
                val epicAppId = gameId.toIntOrNull()
                if (epicAppId != null) {
                    EpicCloudHistoryProvider.restoreSaveGroup(
                        context,
                        epicAppId,
                        target.fileId,
                    )
                } else {
                    GameSaveBackupManager.BackupResult(
                        false,
                        context.getString(R.string.cloud_saves_invalid_app_id),
                    )
                }
            }
            // GOG takes gameId as a String plus the nullable container id, and target.fileId is
            // not used.
            GameSaveBackupManager.BackupStorage.GOG_CLOUD ->
                GOGCloudHistoryProvider.restoreSaveGroup(
                    context,
                    gameId,
                    targetContainerId,
                )
            GameSaveBackupManager.BackupStorage.GOOGLE ->
                GameSaveBackupManager.restoreFromGoogle(
                    activity,
                    target,
                    gameSource,
                    gameId,
                    targetContainer = targetContainer,
                )
            else -> {
                // Any other storage type fails here without trying a restore.
                GameSaveBackupManager.BackupResult(
                    false,
                    context.getString(R.string.cloud_saves_history_restore_failed),
                )
            }
        }
    restoreInProgress.value = false
    notify(
        if (result.success) context.getString(R.string.cloud_saves_history_restore_success) else context.getString(R.string.cloud_saves_history_restore_failed),
        Toast.LENGTH_SHORT,
    )
    // The key changes on every call, whether the restore succeeded or failed (for example 3
    // becomes 4), so anything keyed on it reloads the history.
    historyRefreshKey.value += 1
}
