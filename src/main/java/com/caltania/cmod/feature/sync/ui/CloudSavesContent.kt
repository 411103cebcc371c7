/*
 * Builds a game's Cloud Saves card from the game's source. Every game gets the sync and offline
 * switches and the history; store games get a sync-from-provider button, Steam games with a
 * shortcut get a file import and their own actions, and GOG games get zip download and manage
 * actions. CloudSavesHistory merges Steam local snapshots, GOG or Epic cloud groups and Google
 * backups into one newest-first list. It reloads whenever historyRefreshKey is bumped, which the
 * actions here do when they end. Restore, rename and delete run in the composable's coroutine
 * scope and report through toasts.
 */
package com.caltania.cmod.feature.sync.ui

import android.app.Activity
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Sync
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.caltania.cmod.R
import androidx.documentfile.provider.DocumentFile
import com.caltania.cmod.feature.steamcloudsync.SteamCloudSyncHelper
import com.caltania.cmod.feature.steamcloudsync.SteamSaveSnapshotManager
import com.caltania.cmod.feature.steamcloudsync.listHistory
import com.caltania.cmod.feature.steamcloudsync.renameEntry
import com.caltania.cmod.feature.stores.epic.service.EpicCloudHistoryProvider
import com.caltania.cmod.feature.stores.gog.service.GOGCloudHistoryProvider
import com.caltania.cmod.feature.sync.google.GameSaveBackupManager
import com.caltania.cmod.feature.sync.google.GameSaveBackupManager.BackupHistoryEntry
import com.caltania.cmod.feature.sync.google.GameSaveBackupManager.BackupOrigin
import com.caltania.cmod.feature.sync.google.GameSaveBackupManager.BackupStorage
import com.caltania.cmod.feature.sync.google.GameSaveBackupManager.GameSource
import com.caltania.cmod.feature.sync.google.GoogleAuthMode
import com.caltania.cmod.feature.sync.google.listGoogleHistory
import com.caltania.cmod.feature.sync.google.renameGoogleEntry
import com.caltania.cmod.runtime.container.Shortcut
import com.caltania.cmod.shared.theme.winNativePanel
import com.caltania.cmod.shared.theme.winNativeTextPrimary
import com.caltania.cmod.shared.theme.winNativeTextSecondary
import com.caltania.cmod.shared.ui.toast.WinToast
import java.io.File
import java.io.IOException
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The Cloud Saves card of a game: the per-game sync and offline switches, the store's sync, the
 * store's own actions, the Google backup, and the backup history with restore, rename and delete.
 */
@Composable
fun CloudSavesContent(
    activity: Activity,
    isWorking: Boolean,
    cloudSyncEnabled: Boolean,
    offlineModeEnabled: Boolean,
    gameSource: GameSource,
    gameId: String,
    gameName: String,
    shortcut: Shortcut?,
    onCloudSyncEnabledChange: (Boolean) -> Unit,
    onOfflineModeEnabledChange: (Boolean) -> Unit,
    onSyncGdrive: () -> Unit,
    cloudSyncDisableSemantics: Boolean,
    offlineGates: Boolean,
    onClose: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Remembered per activity, so the lambda handed to the children stays the same object across
    // recompositions.
    val notify: (String, Int) -> Unit = remember(activity) { { msg, duration -> WinToast.show(activity, msg, duration) } }
    val targetContainer = shortcut?.container
    // The history effect is keyed on this counter; any action that may change the backups
    // increments it to force a reload.
    val historyRefreshKey = remember { mutableStateOf(0) }
    val googleBackupBusy = remember { mutableStateOf(false) }
    // While this is true, every row's restore button is disabled; restoreSaveFromHistory receives
    // it.
    val restoreInProgress = remember { mutableStateOf(false) }
    val providerName =
        when (gameSource) {
            GameSource.STEAM -> "Steam"
            GameSource.GOG -> "GOG"
            GameSource.EPIC -> "Epic"
            GameSource.CUSTOM -> "Custom"
        }
    Column(
        modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                stringResource(R.string.cloud_saves_title),
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.titleLarge,
                color = winNativeTextPrimary,
            )
            TextButton(onClick = onClose) { Text(stringResource(R.string.common_ui_close)) }
        }
        // Both factories return a composable that takes a Modifier, which is invoked here with an
        // empty Modifier.
        CloudSyncCellContent(cloudSyncDisableSemantics, cloudSyncEnabled, offlineGates, onCloudSyncEnabledChange)(Modifier)
        OfflineCellContent(offlineModeEnabled, onOfflineModeEnabledChange)(Modifier)
        // Custom games have no store to sync from.
        if (gameSource != GameSource.CUSTOM) {
            ActionWithHelper(
                icon = Icons.Outlined.Sync,
                label = stringResource(R.string.cloud_saves_sync_from_provider, providerName),
                modifier = Modifier.fillMaxWidth(),
                enabled = !isWorking && !offlineGates,
                onClick = onSyncGdrive,
            )
        }
        // Wrapped as a lambda so each branch can place the same button with its own modifier.
        val backupToGoogleAction: @Composable (Modifier) -> Unit = { modifier ->
            BackupToGoogleAction(
                isWorking, gameId, scope, activity, gameSource, gameName, targetContainer, notify,
                googleBackupBusy, historyRefreshKey, modifier,
            )
        }
        // This is null for an id that is not numeric, in which case the Steam import callback
        // returns without doing anything.
        val steamAppIdInt = gameId.toIntOrNull()
        // A Steam game without a shortcut falls through to the last branch, which shows only the
        // Google backup.
        if (gameSource == GameSource.STEAM && shortcut != null) {
            val steamBusy = remember { mutableStateOf(false) }
            // Resolved during composition, because the launcher callback cannot call
            // stringResource.
            val importedMessage = stringResource(R.string.cloud_saves_steam_push_success)
            val importFailed = stringResource(R.string.cloud_saves_steam_push_failed)
            // Picked files go into the game's Steam Cloud folder and are then pushed.
            val importLauncher =
                rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
                    val appId = steamAppIdInt ?: return@rememberLauncherForActivityResult
                    // An empty list comes back when the picker is cancelled.
                    if (uris.isEmpty()) return@rememberLauncherForActivityResult
                    steamBusy.value = true
                    scope.launch {
                        try {
                            val ok = withContext(Dispatchers.IO) {
                                // prefixToPath(activity, appId) returns a function; applying it to
                                // the placeholder gives the folder that the picked files are
                                // copied into.
                                val remote = File(SteamCloudSyncHelper.prefixToPath(activity, appId)("%SteamUserData%"))
                                remote.mkdirs()
                                uris.forEach { uri ->
                                    val name = DocumentFile.fromSingleUri(activity, uri)?.name ?: uri.lastPathSegment ?: return@forEach
                                    // A null stream skips the file. File(name).name keeps only the
                                    // last path component, so a name like a/b.sav lands as b.sav.
                                    activity.contentResolver.openInputStream(uri)?.use { input ->
                                        File(remote, File(name).name).outputStream().use { input.copyTo(it) }
                                    }
                                }
                                // The push result decides the toast; copy errors throw out to the
                                // catches below.
                                pushSavesOk(activity, shortcut)
                            }
                            notify(if (ok) importedMessage else importFailed, Toast.LENGTH_SHORT)
                        } catch (e: IOException) {
                            notify(importFailed, Toast.LENGTH_SHORT)
                        } catch (e: SecurityException) {
                            // A SecurityException from the content resolver is reported the same
                            // way as a failed copy.
                            notify(importFailed, Toast.LENGTH_SHORT)
                        } finally {
                            steamBusy.value = false
                            // The history reloads after success and failure alike.
                            historyRefreshKey.value += 1
                        }
                    }
                }
            // CloudSavesBoxContent returns a function of the box scope, so it is invoked with
            // this.
            BoxWithConstraints {
                CloudSavesBoxContent(
                    steamAppIdInt, scope, activity, targetContainer, notify,
                    stringResource(R.string.cloud_saves_steam_sync_success), stringResource(R.string.cloud_saves_steam_sync_failed),
                    steamBusy, historyRefreshKey, shortcut, importLauncher,
                    stringResource(R.string.cloud_saves_steam_import_picker_unavailable),
                    stringResource(R.string.cloud_saves_steam_push_success), stringResource(R.string.cloud_saves_steam_push_failed),
                    backupToGoogleAction,
                ).invoke(this)
            }
        } else if (gameSource == GameSource.GOG) {
            val gogZipBusy = remember { mutableStateOf(false) }
            // CreateDocument asks the user where to save the zip; a null uri on cancel is ignored.
            val gogZipLauncher =
                rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/zip")) { uri ->
                    if (uri != null) {
                        // gogZipLaunch reports its busy state through the trailing lambda, which
                        // drives gogZipBusy.
                        scope.launch { gogZipLaunch(activity, uri, gameId, targetContainer?.id, notify) { gogZipBusy.value = it } }
                    }
                }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Both GOG actions share gogZipBusy.
                cloudSavesDownloadGogZipAction(
                    isWorking, scope, activity, gameId, targetContainer?.id, gogZipLauncher, gameName, notify, gogZipBusy,
                )(Modifier.weight(1f))
                cloudSavesManageGogAction(
                    activity,
                    notify,
                    stringResource(R.string.cloud_saves_gog_manage_no_browser),
                    gogZipBusy,
                )(Modifier.weight(1f))
            }
            // GOG places the Google backup below its store actions.
            backupToGoogleAction(Modifier.fillMaxWidth())
        } else {
            // This branch covers Epic, custom games, and Steam games without a shortcut.
            backupToGoogleAction(Modifier.fillMaxWidth())
        }
        CloudSavesHistory(activity, scope, gameSource, gameId, shortcut, notify, restoreInProgress, historyRefreshKey)
    }
}

/** Backups of the game, newest first: Steam local snapshots, GOG and Epic cloud saves and Google backups. */
@Composable
private fun CloudSavesHistory(
    activity: Activity,
    scope: CoroutineScope,
    gameSource: GameSource,
    gameId: String,
    shortcut: Shortcut?,
    notify: (String, Int) -> Unit,
    restoreInProgress: MutableState<Boolean>,
    historyRefreshKey: MutableState<Int>,
) {
    // null means loading; an empty list means nothing was found.
    val history = remember { mutableStateOf<List<BackupHistoryEntry>?>(null) }
    val confirmRestore = remember { mutableStateOf<BackupHistoryEntry?>(null) }
    val renaming = remember { mutableStateOf<BackupHistoryEntry?>(null) }
    // Restarts when the game changes or the refresh counter is bumped; the list is cleared first
    // so the loading text shows.
    LaunchedEffect(gameSource, gameId, historyRefreshKey.value) {
        history.value = null
        // Steam local snapshots are listed only for Steam games with a numeric id.
        val steamLocal =
            gameId.toIntOrNull()?.takeIf { gameSource == GameSource.STEAM }
                ?.let { SteamSaveSnapshotManager.listHistory(it, activity) }.orEmpty()
        // A GOG game's save folders the cloud holds files of, an Epic game's save manifests.
        val storeCloud = when (gameSource) {
            // A GOG listing failure gives an empty list instead of failing the whole history. Each
            // group becomes one entry dated by its newest file, with size 0 and no label.
            GameSource.GOG ->
                runCatching {
                    GOGCloudHistoryProvider.listCloudSaveGroups(activity, gameId, shortcut?.container?.id)
                }.getOrDefault(emptyList()).map { group ->
                    BackupHistoryEntry(
                        group.name,
                        group.name,
                        group.files.maxOf { it.lastModified },
                        BackupOrigin.CLOUD,
                        0L,
                        null,
                        BackupStorage.GOG_CLOUD,
                    )
                }
            // Epic groups are listed only when the game id parses as an Int.
            GameSource.EPIC ->
                gameId.toIntOrNull()?.let { EpicCloudHistoryProvider.listCloudSaveGroups(activity, it) }.orEmpty()
            else -> emptyList()
        }
        // SILENT mode only checks the sign-in, so opening the card never starts one.
        val google = GameSaveBackupManager.listGoogleHistory(activity, GoogleAuthMode.SILENT, gameSource, gameId)
        // For example, a Steam snapshot at 2000 and a Google backup at 3000 list the Google backup
        // first.
        history.value = (steamLocal + storeCloud + google).sortedWith(BackupHistoryNewestFirstComparator())
    }
    Text(stringResource(R.string.cloud_saves_history_title), style = MaterialTheme.typography.titleMedium, color = winNativeTextPrimary)
    val entries = history.value
    when {
        entries == null -> Text(stringResource(R.string.cloud_saves_history_loading), color = winNativeTextSecondary)
        entries.isEmpty() -> Text(stringResource(R.string.cloud_saves_history_empty), color = winNativeTextSecondary)
        else ->
            entries.forEach { entry ->
                HistoryRow(
                    entry = entry,
                    canRestore = shortcut != null && !restoreInProgress.value,
                    onRestore = { confirmRestore.value = entry },
                    onRename = { renaming.value = entry },
                    onDelete = {
                        scope.launch {
                            // Only Google rows show Delete, so every entry that reaches this call
                            // is a Google backup.
                            val result = GameSaveBackupManager.deleteGoogleEntry(activity, entry)
                            notify(result.message, Toast.LENGTH_SHORT)
                            historyRefreshKey.value += 1
                        }
                    },
                )
            }
    }
    // Tapping Restore only opens this dialog; the restore runs after confirmation, and without a
    // shortcut container the confirm just closes the dialog.
    confirmRestore.value?.let { entry ->
        AlertDialog(
            onDismissRequest = { confirmRestore.value = null },
            title = { Text(stringResource(R.string.cloud_saves_history_restore_confirm_title)) },
            text = { Text(stringResource(R.string.cloud_saves_history_restore_confirm_body)) },
            confirmButton = {
                TextButton(onClick = {
                    confirmRestore.value = null
                    val container = shortcut?.container ?: return@TextButton
                    scope.launch {
                        restoreSaveFromHistory(
                            entry, gameId, activity, container, activity, container.id, gameSource, notify,
                            restoreInProgress, historyRefreshKey,
                        )
                    }
                }) { Text(stringResource(R.string.cloud_saves_history_restore)) }
            },
            dismissButton = { TextButton(onClick = { confirmRestore.value = null }) { Text(stringResource(R.string.common_ui_cancel)) } },
        )
    }
    // The label state is remembered per entry, so the field starts from the selected entry's
    // current label.
    renaming.value?.let { entry ->
        val label = remember(entry) { mutableStateOf(entry.label.orEmpty()) }
        AlertDialog(
            onDismissRequest = { renaming.value = null },
            title = { Text(stringResource(R.string.cloud_saves_history_rename_title)) },
            text = {
                OutlinedTextField(
                    value = label.value,
                    onValueChange = { label.value = it },
                    label = { Text(stringResource(R.string.cloud_saves_history_rename_hint)) },
                    singleLine = true,
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    renaming.value = null
                    scope.launch {
                        // Renamable rows are GOOGLE or STEAM_LOCAL, so the else branch is Steam
                        // local. Steam local rows only appear for numeric Steam ids, so toInt sees
                        // a number here.
                        val result =
                            if (entry.storage == BackupStorage.GOOGLE) {
                                GameSaveBackupManager.renameGoogleEntry(activity, entry, label.value)
                            } else {
                                SteamSaveSnapshotManager.renameEntry(gameId.toInt(), entry.fileId, activity, label.value)
                            }
                        // Only success or failure is shown, not the result's message.
                        notify(
                            activity.getString(
                                if (result.success) R.string.cloud_saves_history_rename_success else R.string.cloud_saves_history_rename_failed,
                            ),
                            Toast.LENGTH_SHORT,
                        )
                        historyRefreshKey.value += 1
                    }
                }) { Text(stringResource(R.string.cloud_saves_history_rename_save)) }
            },
            dismissButton = { TextButton(onClick = { renaming.value = null }) { Text(stringResource(R.string.common_ui_cancel)) } },
        )
    }
}

/**
 * One history card with the label or date as its title, then storage, origin and date. Restore is
 * always shown, rename appears for Google and Steam local rows, and delete only for Google rows.
 */
@Composable
private fun HistoryRow(
    entry: BackupHistoryEntry,
    canRestore: Boolean,
    onRestore: () -> Unit,
    onRename: () -> Unit,
    onDelete: () -> Unit,
) {
    val storage =
        stringResource(
            when (entry.storage) {
                BackupStorage.GOOGLE -> R.string.cloud_saves_history_storage_google
                BackupStorage.EPIC_CLOUD -> R.string.cloud_saves_history_storage_epic
                BackupStorage.GOG_CLOUD -> R.string.cloud_saves_history_storage_gog
                // Steam cloud and Steam local rows share one storage label.
                BackupStorage.STEAM_CLOUD, BackupStorage.STEAM_LOCAL -> R.string.cloud_saves_history_storage_steam
            },
        )
    val origin =
        stringResource(
            when (entry.origin) {
                BackupOrigin.AUTO -> R.string.cloud_saves_history_origin_auto
                BackupOrigin.CLOUD -> R.string.cloud_saves_history_origin_cloud
                BackupOrigin.LOCAL -> R.string.cloud_saves_history_origin_local
                BackupOrigin.MANUAL -> R.string.cloud_saves_history_origin_manual
            },
        )
    val renamable = entry.storage == BackupStorage.GOOGLE || entry.storage == BackupStorage.STEAM_LOCAL
    Column(
        modifier = Modifier.fillMaxWidth().background(winNativePanel, RoundedCornerShape(12.dp)).padding(12.dp),
    ) {
        // Without a label, the date appears both as the title and in the detail line.
        Text(entry.label ?: DateFormat.getDateTimeInstance().format(Date(entry.timestampMs)), color = winNativeTextPrimary, fontWeight = FontWeight.SemiBold)
        Text("$storage · $origin · ${DateFormat.getDateTimeInstance().format(Date(entry.timestampMs))}", color = winNativeTextSecondary)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TextButton(onClick = onRestore, enabled = canRestore) { Text(stringResource(R.string.cloud_saves_history_restore)) }
            if (renamable) TextButton(onClick = onRename) { Text(stringResource(R.string.cloud_saves_history_rename)) }
            if (entry.storage == BackupStorage.GOOGLE) TextButton(onClick = onDelete) { Text("Delete") }
        }
    }
}
