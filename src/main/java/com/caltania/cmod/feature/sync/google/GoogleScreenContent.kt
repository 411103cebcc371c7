/*
 * Shows the Play Games sign-in status, the Google sync switch, and the store logins held on the
 * device and in Google, with buttons to sign in, back up and restore. The page starts from the
 * cached store-login state and refreshes it on first composition and whenever the switch flips. A
 * single busy flag is set before each read or action starts and disables the switch and every
 * button, so the controls cannot start a second action while one is running. The backup and
 * restore helpers receive the same state holders, busy included.
 */
package com.caltania.cmod.feature.sync.google

import android.app.Activity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CloudDownload
import androidx.compose.material.icons.outlined.CloudUpload
import androidx.compose.material.icons.outlined.Login
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.caltania.cmod.R
import com.caltania.cmod.feature.sync.ui.ActionWithHelper
import com.caltania.cmod.feature.sync.ui.TogglePaneCell
import com.caltania.cmod.shared.theme.winNativeTextPrimary
import com.caltania.cmod.shared.theme.winNativeTextSecondary
import com.caltania.cmod.shared.ui.nav.LocalPaneNav
import com.caltania.cmod.shared.ui.nav.PaneNavRegistry
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.launch

/**
 * The Google settings page: Play Games sign-in, the Google sync switch, and the backup and restore
 * of the store logins.
 */
@Composable
internal fun GoogleScreenContent(navRegistry: PaneNavRegistry?, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // The cast throws if the page is hosted in a context that is not an Activity; the Play Games
    // and sync calls below all take the Activity.
    val activity = context as Activity
    val scope = rememberCoroutineScope()
    // Seeded from the cache so the first frame shows the last known stores before the refresh
    // finishes.
    val syncState = remember { mutableStateOf(CloudSyncManager.readCachedStoreLoginState(activity)) }
    val googleSignedIn = remember { mutableStateOf(syncState.value.googleSignedIn) }
    val syncEnabled = remember { mutableStateOf(CloudSyncManager.isGoogleSyncEnabled(activity)) }
    val busy = remember { mutableStateOf(false) }
    // The buttons wait for this read, so its late result cannot overwrite theirs.
    LaunchedEffect(syncEnabled.value) {
        // busy is cleared in finally, so a refresh that throws or is cancelled does not leave the
        // controls disabled.
        busy.value = true
        try {
            syncState.value = CloudSyncManager.refreshStoreLoginState(activity)
            googleSignedIn.value = syncState.value.googleSignedIn
        } finally {
            busy.value = false
        }
    }
    CompositionLocalProvider(LocalPaneNav provides navRegistry) {
        Column(
            modifier = modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(stringResource(R.string.google_cloud_title), style = MaterialTheme.typography.titleLarge, color = winNativeTextPrimary)
            Text(
                stringResource(if (googleSignedIn.value) R.string.google_cloud_status_connected else R.string.google_cloud_status_not_signed_in),
                color = winNativeTextSecondary,
            )
            // Flipping the switch saves the setting first and then updates syncEnabled, which
            // restarts the refresh effect above.
            TogglePaneCell(
                modifier = Modifier,
                title = stringResource(R.string.google_cloud_disable_sync),
                summary = stringResource(
                    if (!syncEnabled.value) R.string.google_cloud_sync_disabled
                    else if (googleSignedIn.value) R.string.google_cloud_status_connected
                    else R.string.google_cloud_sign_in_first,
                ),
                checked = syncEnabled.value,
                isEnabled = !busy.value,
                onCheckedChange = {
                    CloudSyncManager.setGoogleSyncEnabled(activity, it)
                    syncEnabled.value = it
                },
            )
            // The sign-in button appears only while signed out and is usable only with sync on.
            if (!googleSignedIn.value) {
                ActionWithHelper(
                    icon = Icons.Outlined.Login,
                    label = stringResource(R.string.google_cloud_sign_in),
                    modifier = Modifier.fillMaxWidth(),
                    enabled = syncEnabled.value && !busy.value,
                    onClick = {
                        busy.value = true
                        scope.launch {
                            try {
                                // The Boolean result is ignored; the refreshed store-login state
                                // decides what the page shows next.
                                GameSaveBackupManager.ensureAuthenticated(activity, GoogleAuthMode.INTERACTIVE)
                                syncState.value = CloudSyncManager.refreshStoreLoginState(activity)
                                googleSignedIn.value = syncState.value.googleSignedIn
                            } finally {
                                busy.value = false
                            }
                        }
                    },
                )
            }
            Text(stringResource(R.string.google_cloud_store_logins), style = MaterialTheme.typography.titleMedium, color = winNativeTextPrimary)
            val state = syncState.value
            // joinToString separates the names with a comma and a space; an empty list gives an
            // empty string, shown as a dash.
            Text("This device: " + state.localStores.joinToString().ifEmpty { "—" }, color = winNativeTextSecondary)
            Text("Google: " + state.remoteStores.joinToString().ifEmpty { "—" }, color = winNativeTextSecondary)
            // Shown only when a last backup time is known, formatted with the device's default
            // locale and time zone.
            state.lastBackupAtMs?.let {
                Text(
                    stringResource(R.string.google_cloud_last_synced, DateFormat.getDateTimeInstance().format(Date(it))),
                    color = winNativeTextSecondary,
                )
            }
            if (busy.value) Text(stringResource(R.string.google_cloud_working), color = winNativeTextSecondary)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // busy is set inside onClick before the coroutine starts, so the buttons are
                // already disabled on the next frame.
                ActionWithHelper(
                    icon = Icons.Outlined.CloudUpload,
                    label = stringResource(R.string.google_cloud_backup),
                    modifier = Modifier.weight(1f),
                    enabled = syncEnabled.value && !busy.value,
                    onClick = {
                        busy.value = true
                        scope.launch { backupAndRefreshStoreLogins(activity, context, syncState, googleSignedIn, busy) }
                    },
                )
                // Uses the same gating as backup: it needs sync on and nothing running.
                ActionWithHelper(
                    icon = Icons.Outlined.CloudDownload,
                    label = stringResource(R.string.google_cloud_restore),
                    modifier = Modifier.weight(1f),
                    enabled = syncEnabled.value && !busy.value,
                    onClick = {
                        busy.value = true
                        scope.launch { restoreAndRefreshStoreLogins(activity, context, syncState, googleSignedIn, busy) }
                    },
                )
            }
        }
    }
}
