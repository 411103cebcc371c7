/*
 * Draws the cloud-save conflict prompt that the store dialogs share, along with per-store colour
 * aliases. The caller owns the keepBackup state. The body flips that state when the backup row is
 * toggled, reports the new value, and reads it again when a choice is pressed. Only the text and
 * checkbox part scrolls, and only when a ScrollState is given; the button row is laid out outside
 * it.
 */
package com.caltania.cmod.feature.sync

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.caltania.cmod.R
import com.caltania.cmod.shared.theme.winNativeAccent
import com.caltania.cmod.shared.theme.winNativeBackground
import com.caltania.cmod.shared.theme.winNativePanel
import com.caltania.cmod.shared.theme.winNativeTextPrimary
import com.caltania.cmod.shared.ui.nav.paneNavItem

/**
 * The Epic and GOG names resolve to the same shared theme colours, so changing a theme colour
 * changes both stores' dialogs alike.
 */
val EpicCloudConflictBlue: Color = winNativeAccent
val EpicCloudConflictWindow: Color = winNativeBackground
val EpicCloudConflictText: Color = winNativeTextPrimary
val EpicCloudConflictPanel: Color = winNativePanel
val GogCloudConflictBlue: Color = winNativeAccent
val GogCloudConflictWindow: Color = winNativeBackground
val GogCloudConflictText: Color = winNativeTextPrimary
val GogCloudConflictPanel: Color = winNativePanel

/**
 * The body the Epic, GOG and Steam conflict dialogs share: both save times, the keep-backup box (when
 * [offersBackup]: only Steam's replaced save can be kept) and the two choices, each of which is given
 * the box's current value.
 */
@Composable
internal fun CloudConflictDialogBody(
    storeName: String,
    localTimestampLabel: String,
    cloudTimestampLabel: String,
    keepBackup: MutableState<Boolean>,
    onKeepBackupChanged: (Boolean) -> Unit,
    onUseLocal: (Boolean) -> Unit,
    onUseCloud: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    scrollState: ScrollState? = null,
    offersBackup: Boolean = true,
) {
    // Outer card: surface colour with 16dp rounded corners, 20dp padding, and 12dp between the
    // scrolling part and the button row.
    Column(
        modifier =
            modifier
                .fillMaxWidth()
                .background(MaterialTheme.colorScheme.surface, RoundedCornerShape(16.dp))
                .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Column(
            modifier = if (scrollState != null) Modifier.verticalScroll(scrollState) else Modifier,
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text("$storeName cloud save conflict", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            Text("The save on this device and the $storeName cloud save differ. Choose the one to keep.")
            Text("This device: $localTimestampLabel")
            Text("Cloud: $cloudTimestampLabel")
            // One toggle serves the row click, the pane navigation action and the checkbox, so all
            // three flip the state the same way before reporting it.
            val toggle = {
                keepBackup.value = !keepBackup.value
                onKeepBackupChanged(keepBackup.value)
            }
            if (offersBackup) Row(
                modifier = Modifier.fillMaxWidth().paneNavItem(onClick = toggle).clickable(onClick = toggle),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The checkbox's own proposed value is ignored; toggle flips from the current
                // state, which gives the same result here.
                Checkbox(checked = keepBackup.value, onCheckedChange = { toggle() })
                Column {
                    Text(stringResource(R.string.cloud_saves_keep_replaced_backup))
                    Text(stringResource(R.string.cloud_saves_keep_replaced_backup_summary), style = MaterialTheme.typography.bodySmall)
                }
            }
        }
        // The buttons sit at the right end, 8dp apart. Each button passes the same callback to
        // onClick and to paneNavItem, so a click and a navigation press act alike.
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End)) {
            // Both buttons read keepBackup when pressed, not when composed. With the row hidden,
            // nothing here changes it, so the value passed is the one the caller created.
            OutlinedButton(
                onClick = { onUseLocal(keepBackup.value) },
                modifier = Modifier.paneNavItem(onClick = { onUseLocal(keepBackup.value) }, isButton = true),
            ) { Text("Use local save") }
            Button(
                onClick = { onUseCloud(keepBackup.value) },
                modifier = Modifier.paneNavItem(onClick = { onUseCloud(keepBackup.value) }, isButton = true, isFirst = true),
            ) { Text("Use cloud save") }
        }
    }
}
