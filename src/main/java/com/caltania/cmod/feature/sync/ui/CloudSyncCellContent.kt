/*
 * Builds the cloud-sync toggle row for a Compose screen. It picks the title, summary and switch
 * state from three flags, then hands them to TogglePaneCell together with a callback that maps the
 * switch value back to the sync state.
 */
package com.caltania.cmod.feature.sync.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.caltania.cmod.R

/**
 * Master cloud-sync toggle cell. When [cloudSyncDisableSemantics] is true the
 * cell is shown as a "disable" switch and the toggled value is inverted before
 * it is passed to [onCloudSyncToggle].
 * Disabled when offline gates apply.
 */
internal class CloudSyncCellContent(
    private val cloudSyncDisableSemantics: Boolean,
    private val cloudSyncEnabled: Boolean,
    private val offlineGates: Boolean,
    private val onCloudSyncToggle: (Boolean) -> Unit,
) {
    @Composable
    operator fun invoke(modifier: Modifier) {
        // The title depends only on the semantics flag. The summary below depends only on
        // cloudSyncEnabled and ignores offlineGates.
        val title =
            stringResource(
                if (cloudSyncDisableSemantics) {
                    R.string.cloud_sync_disable_title
                } else {
                    R.string.cloud_sync_title
                },
            )
        val summary =
            if (cloudSyncEnabled) {
                stringResource(R.string.cloud_sync_enabled_summary)
            } else {
                stringResource(R.string.cloud_sync_disabled_summary)
            }
        // In normal mode the offline gates force the switch off, so enabled true with gates true
        // shows unchecked. In disable mode the switch shows the inverse of cloudSyncEnabled and
        // ignores the gates.
        val checked = if (cloudSyncDisableSemantics) !cloudSyncEnabled else cloudSyncEnabled && !offlineGates
        val isEnabled = !offlineGates
        // Keyed on both the callback and the semantics flag, so a change to either rebuilds the
        // lambda. In disable mode, turning the switch on (true) reports false.
        val onCheckedChange =
            remember(onCloudSyncToggle, cloudSyncDisableSemantics) {
                { newValue: Boolean ->
                    onCloudSyncToggle(if (cloudSyncDisableSemantics) !newValue else newValue)
                }
            }
        TogglePaneCell(
            modifier = modifier,
            title = title,
            summary = summary,
            checked = checked,
            isEnabled = isEnabled,
            onCheckedChange = onCheckedChange,
        )
    }
}
