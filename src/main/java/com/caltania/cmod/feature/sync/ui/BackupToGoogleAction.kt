/*
 * Renders the manual Google backup button for one game. A tap starts a coroutine that runs the
 * backup off the main thread, shows its result message through notify, then clears the shared busy
 * flag and bumps the history refresh counter. The busy flag both disables the button and stops
 * repeated taps.
 */
package com.caltania.cmod.feature.sync.ui

import android.app.Activity
import android.widget.Toast
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CloudUpload
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.caltania.cmod.R
import com.caltania.cmod.feature.sync.google.GameSaveBackupManager
import com.caltania.cmod.feature.sync.google.GameSaveBackupManager.BackupOrigin
import com.caltania.cmod.feature.sync.google.GameSaveBackupManager.GameSource
import com.caltania.cmod.feature.sync.google.GoogleAuthMode
import com.caltania.cmod.runtime.container.Container
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
internal fun BackupToGoogleAction(
    isWorking: Boolean,
    gameId: String,
    scope: CoroutineScope,
    activity: Activity,
    gameSource: GameSource,
    gameName: String,
    targetContainer: Container?,
    notify: (String, Int) -> Unit,
    googleBackupBusy: MutableState<Boolean>,
    historyRefreshKey: MutableState<Int>,
    modifier: Modifier,
) {
    // The lambda is rebuilt only when one of these keys changes. The two MutableState holders are
    // not keys, but their values are read at tap time, so the flag is always current.
    val onClick = remember(scope, activity, gameSource, gameId, gameName, targetContainer, notify) {
        {
            // Ignore taps while a backup is already running
            if (!googleBackupBusy.value) {
                scope.launch {
                    // The flag is set inside the coroutine before any IO, so the next
                    // recomposition disables the button while the upload runs.
                    googleBackupBusy.value = true
                    try {
                        // The backup call is blocking work, so it runs on the IO dispatcher. Once
                        // it returns, notify runs back on the scope's own dispatcher.
                        val result = withContext(Dispatchers.IO) {
                            GameSaveBackupManager.backupSaveToGoogle(
                                activity = activity,
                                source = gameSource,
                                gameId = gameId,
                                gameName = gameName,
                                origin = BackupOrigin.MANUAL,
                                authMode = GoogleAuthMode.INTERACTIVE,
                                targetContainer = targetContainer,
                            )
                        }
                        notify(result.message, Toast.LENGTH_LONG)
                    } finally {
                        // This is in finally so a thrown error still clears the flag. Otherwise
                        // the button would stay disabled and every later tap would be ignored.
                        googleBackupBusy.value = false
                        // The counter is bumped after success or failure, for example from 3 to 4,
                        // so any reader of it sees a change.
                        historyRefreshKey.value = historyRefreshKey.value + 1
                    }
                }
            }
        }
    }
    // An empty gameId keeps the button disabled, even when nothing else is busy.
    ActionWithHelper(
        icon = Icons.Outlined.CloudUpload,
        label = stringResource(R.string.cloud_saves_google_backup_label),
        color = CloudSuccess,
        modifier = modifier,
        enabled = !isWorking && !googleBackupBusy.value && gameId.isNotEmpty(),
        onClick = onClick,
    )
}
