/*
 * Shows the Steam Cloud save conflict prompt by passing the local and cloud timestamp labels, the
 * keep-backup switch and the two choice callbacks to the shared cloud conflict body, named for
 * Steam. The pane navigation registry is provided to everything composed inside.
 */
package com.caltania.cmod.feature.steamcloudsync

import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import com.caltania.cmod.feature.sync.CloudConflictDialogBody
import com.caltania.cmod.shared.theme.winNativeAccent
import com.caltania.cmod.shared.theme.winNativeBackground
import com.caltania.cmod.shared.theme.winNativePanel
import com.caltania.cmod.shared.theme.winNativeTextPrimary
import com.caltania.cmod.shared.ui.nav.LocalPaneNav
import com.caltania.cmod.shared.ui.nav.PaneNavRegistry

/**
 * These are Steam-named aliases of the shared theme colors.
 */
val steamCloudConflictBlue: Color = winNativeAccent
val steamCloudConflictWindow: Color = winNativeBackground
val steamCloudConflictText: Color = winNativeTextPrimary
val steamCloudConflictPanel: Color = winNativePanel

@Composable
fun SteamCloudConflictDialogContent(
    paneNav: PaneNavRegistry,
    timestamps: SteamCloudConflictTimestamps,
    initialKeepReplacedBackup: Boolean,
    onKeepBackupChanged: (Boolean) -> Unit,
    onUseCloud: (Boolean) -> Unit,
    onUseLocal: (Boolean) -> Unit,
) {
    val scrollState = rememberScrollState()
    // remember keeps the switch across recompositions. Having no key, it ignores later changes to
    // initialKeepReplacedBackup.
    val keepBackup = remember { mutableStateOf(initialKeepReplacedBackup) }
    CompositionLocalProvider(LocalPaneNav provides paneNav) {
        // The values go in together with a lambda that receives them back and maps them onto
        // CloudConflictDialogBody's named parameters. The composable it returns is invoked at
        // once.
        SteamCloudConflictDialogContentBody(
            scrollState, onKeepBackupChanged, timestamps, keepBackup, onUseLocal, onUseCloud,
        ) { scroll, onKeepChanged, stamps, keep, useLocal, useCloud ->
            CloudConflictDialogBody(
                storeName = "Steam",
                localTimestampLabel = stamps.localTimestampLabel,
                cloudTimestampLabel = stamps.cloudTimestampLabel,
                keepBackup = keep,
                onKeepBackupChanged = onKeepChanged,
                onUseLocal = useLocal,
                onUseCloud = useCloud,
                scrollState = scroll,
            )
        }.invoke()
    }
}
