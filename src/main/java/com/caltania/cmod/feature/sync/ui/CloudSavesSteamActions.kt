/*
 * Three action cards for a game's Steam Cloud saves, each a callable object whose invoke draws an
 * ActionWithHelper card. All three share steamBusy and disable their card while it is set. Sync
 * and push set it before launching their work on scope and clear it in a finally block, so these
 * cards cannot start a second job while one is marked busy. After each sync or push,
 * historyRefreshKey is bumped so anything observing it can reload, and the outcome is reported
 * through notify with a short toast duration.
 */
package com.caltania.cmod.feature.sync.ui

import android.app.Activity
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CloudDownload
import androidx.compose.material.icons.outlined.CloudUpload
import androidx.compose.material.icons.outlined.FileOpen
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import android.net.Uri
import com.caltania.cmod.R
import com.caltania.cmod.runtime.container.Container
import com.caltania.cmod.runtime.container.Shortcut
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Pulls the game's Steam Cloud saves over the local ones. */
internal class CloudSavesSyncAction(
    private val steamAppIdInt: Int?,
    private val scope: CoroutineScope,
    private val activity: Activity,
    private val targetContainer: Container?,
    private val notify: (String, Int) -> Unit,
    private val steamSyncSuccess: String,
    private val steamSyncFailed: String,
    private val steamBusy: MutableState<Boolean>,
    private val historyRefreshKey: MutableState<Int>,
) {
    /**
     * Must be called from composition, because stringResource and the steamBusy read inside the
     * enabled expression both rely on it.
     */
    @Composable
    operator fun invoke(modifier: Modifier) {
        // Enabled only with an app id, a container and no Steam job running. For example, a null
        // targetContainer keeps the card dimmed even when the app id is known. onClick repeats the
        // null checks so it has non-null values to pass on.
        ActionWithHelper(
            icon = Icons.Outlined.CloudDownload,
            label = stringResource(R.string.cloud_saves_steam_sync_label),
            help = stringResource(R.string.cloud_saves_steam_sync_helper),
            modifier = modifier,
            enabled = steamAppIdInt != null && targetContainer != null && !steamBusy.value,
            onClick = {
                val appId = steamAppIdInt ?: return@ActionWithHelper
                val container = targetContainer ?: return@ActionWithHelper
                steamBusy.value = true
                scope.launch {
                    // The finally block runs even when syncSavesOk throws, so the busy flag is
                    // still cleared and the cards are not left disabled; in that case notify is
                    // skipped.
                    try {
                        val ok = syncSavesOk(activity, appId, container)
                        // A true result and a false one each map to their own ready-made message;
                        // no error detail is passed on.
                        notify(if (ok) steamSyncSuccess else steamSyncFailed, Toast.LENGTH_SHORT)
                    } finally {
                        steamBusy.value = false
                        // Bumped after every attempt, success or failure, so observers keyed on it
                        // reload even after a failed sync.
                        historyRefreshKey.value += 1
                    }
                }
            },
        )
    }
}

/** Uploads the game's local saves to Steam Cloud. */
internal class CloudSavesPushAction(
    private val shortcut: Shortcut,
    private val steamAppIdInt: Int?,
    private val scope: CoroutineScope,
    private val activity: Activity,
    private val notify: (String, Int) -> Unit,
    private val steamPushSuccess: String,
    private val steamPushFailed: String,
    private val steamBusy: MutableState<Boolean>,
    private val historyRefreshKey: MutableState<Int>,
) {
    @Composable
    operator fun invoke(modifier: Modifier) {
        // Unlike sync, this card needs no container. The app id only gates enabling and is not
        // passed to pushSavesOk, which gets the shortcut instead.
        ActionWithHelper(
            icon = Icons.Outlined.CloudUpload,
            label = stringResource(R.string.cloud_saves_steam_push_label),
            help = stringResource(R.string.cloud_saves_steam_push_helper),
            modifier = modifier,
            enabled = steamAppIdInt != null && !steamBusy.value,
            onClick = {
                steamBusy.value = true
                scope.launch {
                    // Same busy and refresh handling as the sync action: the finally clears
                    // steamBusy and bumps historyRefreshKey whatever pushSavesOk returns or
                    // throws.
                    try {
                        val ok = pushSavesOk(activity, shortcut)
                        notify(if (ok) steamPushSuccess else steamPushFailed, Toast.LENGTH_SHORT)
                    } finally {
                        steamBusy.value = false
                        historyRefreshKey.value += 1
                    }
                }
            },
        )
    }
}

/** Opens the file picker for save files to import into the game's Steam Cloud folder. */
internal class CloudSavesImportAction(
    private val shortcut: Shortcut,
    private val steamAppIdInt: Int?,
    private val constraintsScope: BoxWithConstraintsScope,
    private val importLauncher: ManagedActivityResultLauncher<Array<String>, List<Uri>>,
    private val notify: (String, Int) -> Unit,
    private val steamImportPickerUnavailable: String,
    private val steamBusy: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(modifier: Modifier) {
        ActionWithHelper(
            icon = Icons.Outlined.FileOpen,
            label = stringResource(R.string.cloud_saves_steam_import_label),
            help = stringResource(R.string.cloud_saves_steam_import_helper),
            modifier = modifier,
            enabled = steamAppIdInt != null && !steamBusy.value,
            onClick = {
                runCatching { importLauncher.launch(arrayOf("*/*")) }
                    .onFailure { notify(steamImportPickerUnavailable, Toast.LENGTH_SHORT) }
            },
        )
    }
}
