/*
 * Bundles a composable body with the six inputs it needs, so the body can later be called with no
 * arguments. invoke runs the stored lambda inside a BoxWithConstraints and passes the scroll
 * state, backup callback, timestamps, backup toggle state and choice callbacks in constructor
 * order. The caller creates and owns the scroll state and the MutableState.
 */
package com.caltania.cmod.feature.steamcloudsync

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class SteamCloudConflictDialogContentBody(
    private val scrollState: ScrollState,
    private val onKeepBackupChanged: (Boolean) -> Unit,
    private val timestamps: SteamCloudConflictTimestamps,
    private val keepBackupState: MutableState<Boolean>,
    private val onUseLocal: (Boolean) -> Unit,
    private val onUseCloud: (Boolean) -> Unit,
    private val contentBody: @Composable (
        scrollState: ScrollState,
        onKeepBackupChanged: (Boolean) -> Unit,
        timestamps: SteamCloudConflictTimestamps,
        keepBackupState: MutableState<Boolean>,
        onUseLocal: (Boolean) -> Unit,
        onUseCloud: (Boolean) -> Unit,
    ) -> Unit,
) {
    /**
     * Because this is an operator, an instance can be called like a composable function, as in
     * body().
     */
    @Composable
    operator fun invoke() {
        BoxWithConstraints {
            contentBody(
                scrollState,
                onKeepBackupChanged,
                timestamps,
                keepBackupState,
                onUseLocal,
                onUseCloud,
            )
        }
    }
}
