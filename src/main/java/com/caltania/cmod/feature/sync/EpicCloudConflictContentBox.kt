/*
 * Wraps the conflict dialog body in a BoxWithConstraints. The scroll state, timestamps, backup
 * toggle state and both choice callbacks are held as constructor fields and passed on unchanged
 * each time Content is composed.
 */
package com.caltania.cmod.feature.sync

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * BoxWithConstraints content with [EpicCloudConflictDialogContentBody] inside.
 */
class EpicCloudConflictContentBox(
    private val scrollState: ScrollState,
    private val timestamps: EpicCloudConflictTimestamps,
    private val keepBackup: MutableState<Boolean>,
    private val onUseLocal: (Boolean) -> Unit,
    private val onUseCloud: (Boolean) -> Unit,
) {
    /**
     * The body gets the same stored instances on every recomposition, so keepBackup and
     * scrollState live outside this call.
     */
    @Composable
    fun Content() {
        BoxWithConstraints {
            EpicCloudConflictDialogContentBody(
                scrollState = scrollState,
                timestamps = timestamps,
                keepBackup = keepBackup,
                onUseLocal = onUseLocal,
                onUseCloud = onUseCloud,
            )
        }
    }
}
