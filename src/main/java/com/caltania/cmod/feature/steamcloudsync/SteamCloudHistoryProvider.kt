package com.caltania.cmod.feature.steamcloudsync

import android.app.Activity
import com.caltania.cmod.feature.sync.google.GameSaveBackupManager
import com.caltania.cmod.runtime.container.Container
import kotlin.coroutines.cancellation.CancellationException
import timber.log.Timber

/** Steam Cloud as a history source: a save group is the cloud files under one root and folder. */
object SteamCloudHistoryProvider {
    /** Brings down the cloud files of the group [groupId] (a cloud name prefix) over the local ones. */
    suspend fun restoreSaveGroup(
        activity: Activity,
        appId: Int,
        groupId: String,
        targetContainer: Container,
    ): GameSaveBackupManager.BackupResult {
        val ok = try {
            SteamCloudSyncHelper.downloadCloudFiles(activity, appId, targetContainer, groupId)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            Timber.tag("SteamCloudHistory").e(e, "Restoring save group $groupId for app $appId failed")
            return GameSaveBackupManager.BackupResult(false, "Restoring from Steam Cloud failed.")
        }
        return GameSaveBackupManager.BackupResult(ok, if (ok) "Restored from Steam Cloud." else "Steam Cloud is unreachable.")
    }
}
