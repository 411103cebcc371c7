/*
 * Builds the GOG conflict dialog the same way as Epic's: a remembered scroll state, a keepBackup
 * state starting at false, the navigation registry provided to its children, and the shared body
 * with the backup row hidden.
 */
package com.caltania.cmod.feature.sync

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.caltania.cmod.shared.ui.nav.LocalPaneNav
import com.caltania.cmod.shared.ui.nav.PaneNavRegistry

@Composable
fun GogCloudConflictDialogContent(
    navRegistry: PaneNavRegistry,
    timestamps: GogCloudConflictTimestamps,
    onUseCloud: (Boolean) -> Unit,
    onUseLocal: (Boolean) -> Unit,
) {
    // Both are remembered, so the scroll position and the checkbox value survive recomposition.
    val scrollState = rememberScrollState()
    val keepBackup = remember { mutableStateOf(false) }
    // Composables inside read navRegistry through LocalPaneNav.
    CompositionLocalProvider(LocalPaneNav provides navRegistry) {
        // The callbacks arrive as onUseCloud, onUseLocal but are passed on by position as
        // onUseLocal, onUseCloud.
        GogCloudConflictDialogBox(scrollState, timestamps, keepBackup, onUseLocal, onUseCloud)
    }
}

/** [scrollableModifier] already scrolls with [scrollState] within [maxScrollPx]. */
@Composable
internal fun GogCloudConflictBoxContent(
    boxModifier: Modifier,
    scrollableModifier: Modifier,
    scrollState: ScrollState,
    maxScrollPx: Int,
    timestamps: GogCloudConflictTimestamps,
    keepBackup: MutableState<Boolean>,
    onUseLocal: (Boolean) -> Unit,
    onUseCloud: (Boolean) -> Unit,
) {
    // The body gets no ScrollState of its own, so its inner column adds no scrolling; any
    // scrolling comes from scrollableModifier, which is passed as the body's modifier.
    Box(boxModifier) {
        CloudConflictDialogBody(
            storeName = "GOG",
            localTimestampLabel = timestamps.localTimestampLabel,
            cloudTimestampLabel = timestamps.cloudTimestampLabel,
            keepBackup = keepBackup,
            onKeepBackupChanged = {},
            onUseLocal = onUseLocal,
            onUseCloud = onUseCloud,
            modifier = scrollableModifier,
            offersBackup = false,
        )
    }
}
