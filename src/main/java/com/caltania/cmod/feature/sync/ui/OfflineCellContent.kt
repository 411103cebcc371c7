/*
 * Renders the offline-mode switch row. The stored flag is passed straight through as the checked
 * state, and the toggle callback is passed on unchanged.
 */
package com.caltania.cmod.feature.sync.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.caltania.cmod.R

/**
 * Offline Mode leaf cell.
 */
internal class OfflineCellContent(
    private val offlineModeEnabled: Boolean,
    private val onOfflineModeToggle: (Boolean) -> Unit,
) {
    @Composable
    operator fun invoke(modifier: Modifier) {
        // Unlike the cloud-sync cell, this row is always enabled. It also sets
        // lockSwitchWhenOffline, which the cloud-sync cell does not pass.
        TogglePaneCell(
            modifier = modifier,
            title = stringResource(R.string.cloud_saves_offline_mode),
            summary = stringResource(R.string.cloud_saves_offline_mode_summary),
            checked = offlineModeEnabled,
            isEnabled = true,
            lockSwitchWhenOffline = true,
            onCheckedChange = onOfflineModeToggle,
        )
    }
}
