package com.caltania.cmod.feature.steamcloudsync

import android.app.Activity
import android.content.Context
import com.caltania.cmod.feature.stores.steam.enums.PathType
import com.caltania.cmod.feature.stores.steam.service.CloudFileDownload
import com.caltania.cmod.feature.stores.steam.service.SteamService
import com.caltania.cmod.feature.stores.steam.utils.PrefManager
import com.caltania.cmod.feature.stores.steam.utils.SteamUtils
import com.caltania.cmod.feature.sync.google.GameSaveBackupManager
import com.caltania.cmod.runtime.container.Container
import com.caltania.cmod.runtime.container.Shortcut
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import timber.log.Timber

/** The Cloud Saves card's Steam Cloud pull and push. */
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
    internal suspend fun downloadCloudFiles(context: Context, appId: Int, container: Container?, namePrefix: String): Boolean =
        withContext(Dispatchers.IO) {
            val json = SteamService.withWnSession { it.getCloudFileList(appId) } ?: return@withContext false
            val list = SteamAutoCloud.parseCloudFileChangeList(json)
            if (GameSaveBackupManager.isKeepReplacedBackupEnabled(context)) {
                SteamSaveSnapshotManager.recordSnapshot(appId, context, GameSaveBackupManager.BackupOrigin.LOCAL, container)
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
            if (ok && namePrefix.isEmpty()) SteamService.instance?.changeNumbersDao?.insert(appId, list.currentChangeNumber)
            SteamSaveSnapshotManager.captureCloudSnapshot(appId, context, container)
            ok
        }

    suspend fun forceDownloadById(activity: Activity, appId: Int, targetContainer: Container): Boolean =
        runCatching { downloadCloudFiles(activity, appId, targetContainer, "") }
            .onFailure { Timber.tag(TAG).e(it, "forceDownloadById failed for %d", appId) }
            .getOrDefault(false)

    /** Uploads the game's local saves: new and changed files, and removes cloud files gone here. */
    suspend fun uploadLocalSavesBlocking(activity: Activity, shortcut: Shortcut): Boolean =
        runCatching {
            withContext(Dispatchers.IO) {
                val appId = shortcut.getExtra("app_id").toIntOrNull() ?: return@withContext false
                val app = SteamService.getAppInfoOf(appId) ?: return@withContext false
                val json = SteamService.withWnSession { it.getCloudFileList(appId) } ?: return@withContext false
                val toPath = prefixToPath(activity, appId)
                val local = SteamAutoCloud.collectLocalFiles(app, toPath)
                val changes = SteamAutoCloud.diff(local, SteamAutoCloud.parseCloudFileChangeList(json), app.ufs.saveFilePatterns.isNotEmpty())
                val clientId = SteamUtils.getMachineName(activity).hashCode().toLong() and 0xffff_ffffL
                val result = coroutineScope { uploadFiles(app, changes, local, toPath, null, clientId, this) }
                if (result.success) SteamService.instance?.changeNumbersDao?.insert(appId, result.appChangeNumber)
                result.success
            }
        }.onFailure { Timber.tag(TAG).e(it, "uploadLocalSavesBlocking failed") }.getOrDefault(false)
}
