package com.caltania.cmod.feature.stores.gog.service

import android.content.Context
import com.caltania.cmod.feature.sync.google.GameSaveBackupManager

/** The cloud saves GOG keeps of a game, grouped by save folder. */
object GOGCloudHistoryProvider {
    /** A save folder of the game with the files the cloud holds for it. */
    data class CloudSaveGroup(val name: String, val files: List<GOGCloudSavesManager.CloudFile>)

    /** Empty when the service is not running, the game is not installed or the cloud holds nothing. */
    suspend fun listCloudSaveGroups(context: Context, gameId: String, targetContainerId: Int?): List<CloudSaveGroup> {
        val service = GOGService.getInstance() ?: return emptyList()
        val normalizedId = if (gameId.startsWith("GOG_", ignoreCase = true)) gameId else "GOG_$gameId"
        val game = service.gogManager.getGameFromDbById(normalizedId.substringAfterLast('_')) ?: return emptyList()
        val dirs = service.gogManager.getSaveDirectoryPath(context, normalizedId, game.title, targetContainerId) ?: return emptyList()
        return GOGCloudSavesManager(context).listGroups(dirs).map { (dir, files) -> CloudSaveGroup(dir.name, files) }
    }

    /** Brings the cloud saves of every save folder of the game down over the local ones. */
    suspend fun restoreSaveGroup(context: Context, gameId: String, targetContainerId: Int?): GameSaveBackupManager.BackupResult {
        val ok = GOGService.syncCloudSaves(context, gameId, "download", targetContainerId)
        return GameSaveBackupManager.BackupResult(ok, if (ok) "Restored from GOG cloud." else "GOG cloud is unreachable.")
    }
}
