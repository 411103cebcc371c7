package com.caltania.cmod.feature.stores.epic.service

import android.content.Context
import com.caltania.cmod.feature.sync.google.GameSaveBackupManager
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

/** Epic's cloud as a history source: a save group is one save manifest of the game's cloud folder. */
object EpicCloudHistoryProvider {
    /** The save manifests of the game's cloud folder as history entries; empty when none can be listed. */
    suspend fun listCloudSaveGroups(
        context: Context,
        appId: Int,
    ): List<GameSaveBackupManager.BackupHistoryEntry> {
        val game = getEpicGame(context, appId) ?: return emptyList()
        val files = listCloudSaves(game.appName, context).getOrNull()?.files.orEmpty()
        return files.filter { it.first.endsWith(".manifest") }.map { (name, file) ->
            GameSaveBackupManager.BackupHistoryEntry(
                name,
                name.substringAfterLast('/'),
                parseManifestTimestamp(name, file) ?: 0L,
                GameSaveBackupManager.BackupOrigin.CLOUD,
                0L,
                null,
                GameSaveBackupManager.BackupStorage.EPIC_CLOUD,
            )
        }
    }

    /** Brings down the save set of the manifest [groupId] (e.g. "manifests/<time>.manifest") over the local saves. */
    suspend fun restoreSaveGroup(context: Context, appId: Int, groupId: String): GameSaveBackupManager.BackupResult = withContext(Dispatchers.IO) {
        val game = getEpicGame(context, appId) ?: return@withContext GameSaveBackupManager.BackupResult(false, "Game not found: $appId")
        val accountId = EpicAuthManager.getStoredCredentials(context).getOrNull()?.accountId
            ?: return@withContext GameSaveBackupManager.BackupResult(false, "Not signed in to Epic.")
        val saveDir = resolveSaveDirectory(context, game, accountId, null)
            ?: return@withContext GameSaveBackupManager.BackupResult(false, "The game has no save folder.")
        try {
            EpicCloudSavesManager.download(context, game, saveDir, groupId)
            setSyncTimestamp(context, appId, System.currentTimeMillis())
            GameSaveBackupManager.BackupResult(true, "Restored from Epic cloud.")
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Timber.tag("Epic").e(e, "[Cloud Saves] Restore of ${game.appName} from $groupId failed")
            GameSaveBackupManager.BackupResult(false, "Epic cloud is unreachable.")
        }
    }
}
