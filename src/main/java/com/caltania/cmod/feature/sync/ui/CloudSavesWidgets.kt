/*
 * Shared building blocks for the cloud saves screen: a clickable action card, a switch row that
 * can lock itself while offline, and a name-to-file-name helper. Both composables draw a panel
 * background with 12dp rounded corners through a Modifier chain that hands the same handler to
 * paneNavItem and clickable. safeZipFileName replaces each backslash, slash, colon, star, question
 * mark, quote, angle bracket, pipe and control character with '_', then trims. If nothing is left,
 * it falls back to "Game". For example, "a:b" becomes "a_b", and "   " trims to empty and becomes
 * "Game".
 */
package com.caltania.cmod.feature.sync.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caltania.cmod.app.service.NetworkMonitor
import com.caltania.cmod.shared.theme.winNativePanel
import com.caltania.cmod.shared.theme.winNativeTextPrimary
import com.caltania.cmod.shared.theme.winNativeTextSecondary
import com.caltania.cmod.shared.ui.nav.paneNavItem

/**
 * An ARGB value with a full alpha byte; it is also the default tint of ActionWithHelper's icon.
 */
val CloudSuccess: Color = Color(0xFF4CAF50)
val CloudWarning: Color = Color(0xFFFFB300)

/** A card-like action: icon and label, with an optional helper line under them. */
@Composable
internal fun ActionWithHelper(
    icon: ImageVector,
    label: String,
    help: String? = null,
    tint: Color = CloudSuccess,
    color: Color = tint,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // Modifier order matters here. background comes before alpha, so a disabled card keeps its
    // full panel colour while the icon and text fade to half opacity. padding comes last, so it
    // insets the content inside the background.
    Column(
        modifier =
            modifier
                .paneNavItem(onClick = onClick, enabled = enabled, isButton = true)
                .background(winNativePanel, RoundedCornerShape(12.dp))
                .clickable(enabled = enabled, onClick = onClick)
                .alpha(if (enabled) 1f else 0.5f)
                .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // No content description, since the label beside the icon already names the action.
            // The icon is drawn in color, which defaults to tint and then to CloudSuccess.
            Icon(icon, contentDescription = null, tint = color, modifier = Modifier.size(20.dp))
            Text(label, color = winNativeTextPrimary, fontWeight = FontWeight.SemiBold)
        }
        // With a null help only the row is laid out, and the column's 4dp spacing adds no gap.
        if (help != null) Text(help, color = winNativeTextSecondary, fontSize = 12.sp)
    }
}

/**
 * A settings cell with a switch. With [lockSwitchWhenOffline] the switch cannot be moved while
 * the device has no internet.
 */
@Composable
internal fun TogglePaneCell(
    modifier: Modifier,
    title: String,
    summary: String,
    checked: Boolean,
    isEnabled: Boolean,
    lockSwitchWhenOffline: Boolean = false,
    onCheckedChange: (Boolean) -> Unit,
) {
    // Collecting hasInternet makes the cell recompose whenever connectivity changes, so the lock
    // follows the network live.
    val online by NetworkMonitor.hasInternet.collectAsState()
    // Locked only when the caller asks for it and the device is offline. For example, isEnabled
    // true, lockSwitchWhenOffline true and online false give enabled false; the same inputs with
    // lockSwitchWhenOffline false stay enabled.
    val enabled = isEnabled && !(lockSwitchWhenOffline && !online)
    // Tapping anywhere on the row sends the opposite of checked, while the Switch below sends its
    // own new value. Both go to onCheckedChange, and the caller must feed the new value back
    // through checked for the switch to move.
    Row(
        modifier =
            modifier
                .fillMaxWidth()
                .paneNavItem(onClick = { onCheckedChange(!checked) }, enabled = enabled)
                .background(winNativePanel, RoundedCornerShape(12.dp))
                .clickable(enabled = enabled) { onCheckedChange(!checked) }
                .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the text all the width the switch does not use, which keeps the switch
        // at the right edge.
        Column(modifier = Modifier.weight(1f)) {
            Text(title, color = winNativeTextPrimary, fontWeight = FontWeight.SemiBold)
            Text(summary, color = winNativeTextSecondary, fontSize = 12.sp)
        }
        Switch(checked = checked, onCheckedChange = onCheckedChange, enabled = enabled)
    }
}

/** [name] with the characters file names cannot hold replaced by '_'. */
internal fun safeZipFileName(name: String): String =
    name.replace(Regex("[\\\\/:*?\"<>|\\p{Cntrl}]"), "_").trim().ifEmpty { "Game" }
