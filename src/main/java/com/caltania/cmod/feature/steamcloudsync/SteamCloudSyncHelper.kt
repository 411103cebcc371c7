package com.caltania.cmod.feature.steamcloudsync

import android.app.Activity
import android.content.Context
import com.caltania.cmod.feature.stores.steam.data.FileChangeLists
import com.caltania.cmod.feature.stores.steam.data.PostSyncInfo
import com.caltania.cmod.feature.stores.steam.data.SteamApp
import com.caltania.cmod.feature.stores.steam.data.UserFileInfo
import com.caltania.cmod.feature.stores.steam.enums.PathType
import com.caltania.cmod.feature.stores.steam.enums.SaveLocation
import com.caltania.cmod.feature.stores.steam.service.CloudFileDownload
import com.caltania.cmod.feature.stores.steam.service.SteamService
import com.caltania.cmod.feature.stores.steam.service.closeApp
import com.caltania.cmod.feature.stores.steam.utils.PrefManager
import com.caltania.cmod.feature.sync.google.GameSaveBackupManager
import com.caltania.cmod.runtime.container.Container
import com.caltania.cmod.runtime.container.ContainerManager
import com.caltania.cmod.runtime.container.Shortcut
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import timber.log.Timber

/** The Cloud Saves card's Steam Cloud pull and push, and the syncs before a launch and after a session. */
object SteamCloudSyncHelper {
    private const val TAG = "SteamCloudSync"

    internal fun prefixToPath(context: Context, appId: Int): (String) -> String {
        val accountId = SteamService.getUserSteamId()?.accountID ?: PrefManager.steamUserAccountId.toLong()
        return { prefix -> PathType.from(prefix).toAbsPath(context, appId, accountId) }
    }

    /**
     * Writes the app's cloud files (those whose name starts with [namePrefix]) over the local ones.
     * With keep-replaced-backup on, the local saves are snapshotted first; the pulled state is
     * snapshotted after.
     */
    internal suspend fun downloadCloudFiles(
        context: Context,
        appId: Int,
        container: Container?,
        namePrefix: String,
    ): Boolean =
        withContext(Dispatchers.IO) {
            val json = SteamService.withWnSession { it.getCloudFileList(appId) } ?: return@withContext false
            val list = SteamAutoCloud.parseCloudFileChangeList(json)
            if (GameSaveBackupManager.isKeepReplacedBackupEnabled(context)) {
                SteamSaveSnapshotManager.recordSnapshot(
                    appId,
                    context,
                    GameSaveBackupManager.BackupOrigin.LOCAL,
                    container,
                )
            }
            val toPath = prefixToPath(context, appId)
            val ok = list.files.filter { it.isPersisted && it.filename.startsWith(namePrefix) }.all { file ->
                val bytes = CloudFileDownload(appId, file.filename).download() ?: return@all false
                val target = SteamAutoCloud.localFileFor(file.filename, toPath)
                target.parentFile?.mkdirs()
                target.writeBytes(bytes)
                if (file.timestamp > 0) target.setLastModified(file.timestamp)
                true
            }
            if (ok && namePrefix.isEmpty()) recordSynced(appId, json)
            if (ok) SteamSaveSnapshotManager.captureCloudSnapshot(appId, context, container)
            ok
        }

    suspend fun forceDownloadById(activity: Activity, appId: Int, targetContainer: Container): Boolean =
        runCatching { downloadCloudFiles(activity, appId, targetContainer, "") }
            .onFailure { Timber.tag(TAG).e(it, "forceDownloadById failed for %d", appId) }
            .getOrDefault(false)

    /** Uploads the game's local saves: new and changed files, and removes cloud files gone here. */
    suspend fun uploadLocalSavesBlocking(activity: Activity, shortcut: Shortcut): Boolean =
        runCatching { shortcut.getExtra("app_id").toIntOrNull()?.let { uploadLocalSaves(activity, it) } ?: false }
            .onFailure { Timber.tag(TAG).e(it, "uploadLocalSavesBlocking failed") }.getOrDefault(false)

    private suspend fun uploadLocalSaves(context: Context, appId: Int): Boolean =
        withContext(Dispatchers.IO) {
            val app = SteamService.getAppInfoOf(appId) ?: return@withContext false
            val json = SteamService.withWnSession { it.getCloudFileList(appId) } ?: return@withContext false
            val toPath = prefixToPath(context, appId)
            val local = SteamAutoCloud.collectLocalFiles(app, toPath)
            val changes = SteamAutoCloud.diff(
                local,
                SteamAutoCloud.parseCloudFileChangeList(json),
                app.ufs.saveFilePatterns.isNotEmpty(),
            )
            val clientId = SteamService.clientId(context)
            val result = coroutineScope { uploadFiles(app, changes, local, toPath, null, clientId, this) }
            if (result.success) {
                SteamService.withWnSession { it.getCloudFileList(appId) }?.let { recordSynced(appId, it) }
            }
            result.success
        }

    /** Keeps [json], the cloud file list now in step with this device, as the last synced one. */
    private suspend fun recordSynced(appId: Int, json: String) {
        val svc = SteamService.instance ?: return
        svc.changeNumbersDao.insert(appId, SteamAutoCloud.parseCloudFileChangeList(json).currentChangeNumber)
        svc.fileChangeListsDao.insert(FileChangeLists(appId, json))
    }

    /** Whether the save files [local] and those of [list] differ. */
    private fun differs(app: SteamApp, local: List<UserFileInfo>, list: SteamAutoCloud.CloudFileChangeList): Boolean {
        val changes = SteamAutoCloud.diff(local, list, app.ufs.saveFilePatterns.isNotEmpty())
        return (changes.filesCreated + changes.filesModified + changes.filesDeleted).isNotEmpty()
    }

    /**
     * The sync before a launch. A side with no save files, or unchanged since the last sync, is
     * brought up to date from the other; when both changed, [preferredSave] names the side kept,
     * and with none named nothing moves and the conflict is reported.
     */
    internal suspend fun syncBeforeLaunch(
        context: Context,
        appId: Int,
        preferredSave: SaveLocation,
        toPath: (String) -> String,
    ): PostSyncInfo {
        val svc = SteamService.instance ?: return PostSyncInfo()
        val app = SteamService.getAppInfoOf(appId) ?: return PostSyncInfo()
        val json = SteamService.withWnSession { it.getCloudFileList(appId) }
            ?: error("No Steam session for the cloud files of $appId")
        val cloud = SteamAutoCloud.parseCloudFileChangeList(json)
        val cloudFiles = cloud.files.filter { it.isPersisted }
        val local = SteamAutoCloud.collectLocalFiles(app, toPath)
        if (!differs(app, local, cloud)) return PostSyncInfo().also { recordSynced(appId, json) }
        val lastSynced = svc.fileChangeListsDao.getByAppId(appId)
            ?.let { SteamAutoCloud.parseCloudFileChangeList(it.userFileInfo) }
        val side = when {
            local.isEmpty() -> SaveLocation.Remote
            cloudFiles.isEmpty() -> SaveLocation.Local
            lastSynced != null && !differs(app, local, lastSynced) -> SaveLocation.Remote
            svc.changeNumbersDao.getByAppId(appId)?.changeNumber == cloud.currentChangeNumber -> SaveLocation.Local
            else -> preferredSave
        }
        return when (side) {
            SaveLocation.Remote -> {
                val container = ContainerManager(context).loadShortcuts()
                    .firstOrNull { it.getExtra("game_source") == "STEAM" && it.getExtra("app_id") == "$appId" }
                    ?.container
                val ok = downloadCloudFiles(context, appId, container, "")
                PostSyncInfo(filesDownloaded = if (ok) cloudFiles.size else 0)
            }
            SaveLocation.Local -> PostSyncInfo(
                uploadsCompleted = uploadLocalSaves(context, appId),
                uploadsRequired = true,
            )
            SaveLocation.None -> PostSyncInfo(
                conflict = local.maxOf { it.timestamp } to cloudFiles.maxOf { it.timestamp },
            )
        }
    }

    /**
     * The sync after a game's session: the local changes go up (nothing comes down; a cloud changed
     * since the last sync waits for the next launch's conflict dialog), then Steam hears the sync ended.
     */
    internal suspend fun syncAfterExit(context: Context, appId: Int) {
        val svc = SteamService.instance ?: return
        val app = SteamService.getAppInfoOf(appId) ?: return
        val json = SteamService.withWnSession { it.getCloudFileList(appId) } ?: return
        val cloud = SteamAutoCloud.parseCloudFileChangeList(json)
        val local = SteamAutoCloud.collectLocalFiles(app, prefixToPath(context, appId))
        val changed = local.isNotEmpty() && differs(app, local, cloud)
        val cloudKept = cloud.files.none { it.isPersisted } ||
            svc.changeNumbersDao.getByAppId(appId)?.changeNumber == cloud.currentChangeNumber
        val info = PostSyncInfo(
            uploadsCompleted = changed && cloudKept && uploadLocalSaves(context, appId),
            uploadsRequired = changed,
        )
        SteamService.withWnSession { it.closeApp(appId, SteamService.clientId(context), info) }
    }
}
