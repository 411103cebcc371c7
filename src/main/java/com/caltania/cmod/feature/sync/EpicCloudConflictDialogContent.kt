/*
 * Builds the Epic conflict dialog. It remembers the scroll position and a keepBackup state that
 * starts at false, exposes the navigation registry to everything inside, and renders the shared
 * body with the backup row hidden.
 */
package com.caltania.cmod.feature.sync

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.caltania.cmod.shared.ui.nav.LocalPaneNav
import com.caltania.cmod.shared.ui.nav.PaneNavRegistry

/**
 * The callbacks are taken as onUseCloud, then onUseLocal, but they are passed on by position as
 * onUseLocal, then onUseCloud.
 */
@Composable
fun EpicCloudConflictDialogContent(
    navRegistry: PaneNavRegistry,
    timestamps: EpicCloudConflictTimestamps,
    onUseCloud: (Boolean) -> Unit,
    onUseLocal: (Boolean) -> Unit,
) {
    val scrollState = rememberScrollState()
    val keepBackup = remember { mutableStateOf(false) }
    CompositionLocalProvider(LocalPaneNav provides navRegistry) {
        EpicCloudConflictContentBox(scrollState, timestamps, keepBackup, onUseLocal, onUseCloud).Content()
    }
}

@Composable
fun EpicCloudConflictDialogContentBody(
    scrollState: ScrollState,
    timestamps: EpicCloudConflictTimestamps,
    keepBackup: MutableState<Boolean>,
    onUseLocal: (Boolean) -> Unit,
    onUseCloud: (Boolean) -> Unit,
) {
    // With offersBackup false the box never shows, so the choices receive keepBackup as it was
    // created, which is false in the content above.
    CloudConflictDialogBody(
        storeName = "Epic",
        localTimestampLabel = timestamps.localTimestampLabel,
        cloudTimestampLabel = timestamps.cloudTimestampLabel,
        keepBackup = keepBackup,
        onKeepBackupChanged = {},
        onUseLocal = onUseLocal,
        onUseCloud = onUseCloud,
        scrollState = scrollState,
        offersBackup = false,
    )
}
