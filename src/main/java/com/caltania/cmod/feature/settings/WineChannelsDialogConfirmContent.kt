/*
 * Shows a right-aligned row with cancel and confirm buttons for a channel-selection dialog: cancel
 * calls onDismiss, and confirm passes the chosen options to onConfirm.
 */
package com.caltania.cmod.feature.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.caltania.cmod.R

/**
 * Being a composable function type, an instance can be passed wherever composable content is
 * expected; selected is read only when confirm is clicked.
 */
private class WineChannelsDialogConfirmContent(
    private val onDismiss: () -> Unit,
    private val options: List<String>,
    private val selected: MutableState<Set<String>>,
    private val onConfirm: (List<String>) -> Unit,
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.End),
        ) {
            SmallActionButton(stringResource(R.string.common_ui_cancel), TextSecondary, onClick = onDismiss)
            // Example: options [a, b, c] with selected {c, a, z} confirms [a, c], and z is dropped
            // because it is not an option.
            SmallActionButton(stringResource(R.string.common_ui_confirm), Accent, true) {
                // Keep the channels in the order they are offered, not the order they were picked
                onConfirm(options.filter { it in selected.value })
            }
        }
    }
}
