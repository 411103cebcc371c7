package com.caltania.cmod.app.shell

import android.content.Context
import android.content.Intent
import androidx.lifecycle.lifecycleScope
import com.caltania.cmod.feature.steamcloudsync.SteamCloudSyncHelper
import com.caltania.cmod.feature.stores.epic.service.EpicCloudSavesManager
import com.caltania.cmod.feature.stores.epic.service.SyncAction
import com.caltania.cmod.feature.stores.epic.service.findLatestManifest
import com.caltania.cmod.feature.stores.epic.service.getEpicGame
import com.caltania.cmod.feature.stores.epic.service.getResolvedSaveDirectory
import com.caltania.cmod.feature.stores.epic.service.listCloudSaves
import com.caltania.cmod.feature.stores.epic.service.newestLocalSaveTimestamp
import com.caltania.cmod.feature.stores.epic.service.parseManifestTimestamp
import com.caltania.cmod.feature.stores.gog.service.GOGCloudSavesManager
import com.caltania.cmod.feature.stores.gog.service.GOGService
import com.caltania.cmod.feature.stores.gog.service.determinePendingAction
import com.caltania.cmod.feature.stores.steam.service.SteamService
import com.caltania.cmod.feature.sync.EpicCloudConflictDialog
import com.caltania.cmod.feature.sync.EpicCloudConflictTimestamps
import com.caltania.cmod.feature.sync.GogCloudConflictDialog
import com.caltania.cmod.feature.sync.GogCloudConflictTimestamps
import com.caltania.cmod.feature.sync.google.GameSaveBackupManager.GameSource
import com.caltania.cmod.runtime.container.ContainerManager
import com.caltania.cmod.runtime.container.Shortcut
import java.io.File
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber

// ── Per-game cloud sync and offline switches, and the cloud sync before a launch ──

private const val EXTRA_CLOUD_SYNC = "cloud_sync"
private const val EXTRA_OFFLINE_MODE = "offline_mode"

/** Whether the game's saves are synced with its store's cloud at launch: on unless its launcher turned it off. */
fun Context.isShortcutCloudSyncEnabled(shortcut: Shortcut?): Boolean = shortcut?.getExtra(EXTRA_CLOUD_SYNC, "1") != "0"

fun UnifiedActivity.setShortcutCloudSyncEnabled(shortcut: Shortcut?, enabled: Boolean) {
    shortcut ?: return
    shortcut.putExtra(EXTRA_CLOUD_SYNC, if (enabled) "1" else "0")
    shortcut.saveData()
}

/** Whether the game launches without syncing its saves with the store. */
fun Context.isShortcutOfflineMode(shortcut: Shortcut?): Boolean = shortcut?.getExtra(EXTRA_OFFLINE_MODE) == "1"

fun UnifiedActivity.setShortcutOfflineMode(shortcut: Shortcut?, enabled: Boolean) {
    shortcut ?: return
    shortcut.putExtra(EXTRA_OFFLINE_MODE, if (enabled) "1" else "0")
    shortcut.saveData()
}

/** A conflict the sync before a launch found: both sides changed, and the user picks one. */
private class LaunchCloudConflict(
    val source: GameSource,
    val gameId: String,
    val shortcut: Shortcut,
    val localMs: Long?,
    val cloudMs: Long?,
)

/**
 * Syncs the saves of the store game [intent] starts (its launcher's game_source and app_id) with
 * the store's cloud, then runs [launch]. A conflict shows the store's dialog first and applies the
 * side the user keeps. Custom games, launchers with cloud sync off or offline mode on, and any
 * failure launch at once. A Steam game's sync runs in its own launch path (beginLaunchAppBlocking).
 */
internal fun UnifiedActivity.syncCloudSavesThenLaunch(intent: Intent, launch: () -> Unit) {
    lifecycleScope.launch {
        val conflict =
            withContext(Dispatchers.IO) {
                runCatching { findLaunchCloudConflict(intent) }
                    .onFailure { Timber.tag("CloudSync").w(it, "Cloud sync before launch failed") }
                    .getOrNull()
            }
        if (conflict == null) launch() else showLaunchCloudConflict(conflict, launch)
    }
}

/** Runs the store's automatic sync; null unless it stopped at a conflict. */
private suspend fun UnifiedActivity.findLaunchCloudConflict(intent: Intent): LaunchCloudConflict? {
    val path = intent.getStringExtra("shortcut_path") ?: return null
    val shortcut = ContainerManager(this).loadShortcuts().firstOrNull { it.file.path == path } ?: return null
    if (!isShortcutCloudSyncEnabled(shortcut) || isShortcutOfflineMode(shortcut)) return null
    val id = shortcut.getExtra(if (shortcut.getExtra("game_source") == "GOG") "gog_id" else "app_id")
    val containerId = shortcut.container.id
    return when (shortcut.getExtra("game_source")) {
        "GOG" -> {
            if (determinePendingAction(this, id, containerId, "auto") != GOGCloudSavesManager.SyncAction.CONFLICT) {
                GOGService.syncCloudSaves(this, id, "auto", containerId)
                return null
            }
            val game = GOGService.getInstance()?.gogManager?.getGameFromDbById(id)
            val dirs = game?.let { GOGService.getInstance()?.gogManager?.getSaveDirectoryPath(this, "GOG_$id", it.title, containerId) }.orEmpty()
            val local = dirs.flatMap { File(it.location).walkTopDown().filter(File::isFile).map(File::lastModified).toList() }.maxOrNull()
            val cloud = GOGCloudSavesManager(this).listGroups(dirs).flatMap { it.second }.maxOfOrNull { it.lastModified }
            LaunchCloudConflict(GameSource.GOG, id, shortcut, local, cloud)
        }
        "EPIC" -> {
            val appId = id.toIntOrNull() ?: return null
            if (EpicCloudSavesManager.syncCloudSaves(this, appId, "auto", containerId) != SyncAction.CONFLICT) return null
            val game = getEpicGame(this, appId)
            val local = newestLocalSaveTimestamp(getResolvedSaveDirectory(this, appId, containerId))
            val cloud = game?.let { listCloudSaves(it.appName, this).getOrNull() }
                ?.let { findLatestManifest(it.files) }?.let { parseManifestTimestamp(it.first, it.second) }
            LaunchCloudConflict(GameSource.EPIC, id, shortcut, local, cloud)
        }
        else -> null
    }
}

/** The store's conflict dialog; the chosen side is applied off the main thread, then the game launches. */
private fun UnifiedActivity.showLaunchCloudConflict(conflict: LaunchCloudConflict, launch: () -> Unit) {
    val choose: (Boolean) -> Unit = { useCloud ->
        lifecycleScope.launch {
            withContext(Dispatchers.IO) {
                runCatching { applyLaunchCloudChoice(conflict, useCloud) }
                    .onFailure { Timber.tag("CloudSync").w(it, "Applying the cloud save choice failed") }
            }
            launch()
        }
    }
    val format = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
    val local = conflict.localMs?.let { format.format(Date(it)) } ?: "unknown"
    val cloud = conflict.cloudMs?.let { format.format(Date(it)) } ?: "unknown"
    when (conflict.source) {
        GameSource.GOG -> GogCloudConflictDialog.show(this, GogCloudConflictTimestamps(local, cloud), { choose(true) }, { choose(false) })
        else -> EpicCloudConflictDialog.show(this, EpicCloudConflictTimestamps(local, cloud), { choose(true) }, { choose(false) })
    }
}

/** Brings the cloud save down or pushes the local one up (the GOG and Epic dialogs offer no backup). */
private suspend fun UnifiedActivity.applyLaunchCloudChoice(conflict: LaunchCloudConflict, useCloud: Boolean) {
    val container = conflict.shortcut.container
    val action = if (useCloud) "download" else "upload"
    when (conflict.source) {
        GameSource.GOG -> GOGService.syncCloudSaves(this, conflict.gameId, action, container.id)
        GameSource.EPIC -> EpicCloudSavesManager.syncCloudSaves(this, conflict.gameId.toInt(), action, container.id)
        GameSource.STEAM, GameSource.CUSTOM -> Unit
    }
}

/** Runs the syncs after a session; it outlives the session's activity. */
private val afterSessionScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

/**
 * After a store game's session: the saves changed during it go up to its store's cloud (Steam then
 * hears the sync ended). Skipped as the sync before a launch is; GOG and custom games have none.
 */
fun Context.uploadSavesAfterSession(shortcut: Shortcut) {
    if (!isShortcutCloudSyncEnabled(shortcut) || isShortcutOfflineMode(shortcut)) return
    val appId = shortcut.getExtra("app_id").toIntOrNull() ?: return
    val source = shortcut.getExtra("game_source")
    if (source != "EPIC" && (source != "STEAM" || !SteamService.isLoggedInFlow.value)) return
    val context = applicationContext
    afterSessionScope.launch {
        runCatching {
            if (source == "STEAM") {
                SteamCloudSyncHelper.syncAfterExit(context, appId)
            } else {
                EpicCloudSavesManager.syncCloudSaves(context, appId, "exit_upload", shortcut.container.id)
            }
        }.onFailure { Timber.tag("CloudSync").w(it, "Cloud sync after the session failed") }
    }
}
