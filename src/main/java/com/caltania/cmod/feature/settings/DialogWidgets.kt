/*
 * Compose pieces shared by the settings dialogs: a toggle grid for debug channels, a footer row
 * with its buttons, the text buttons of dark cards, and two shared colours. Every clickable piece
 * hands the same callback to paneNavItem and to clickable, so a touch and the pane navigation run
 * the same action. None of the pieces keeps state; the grid's selection, scroll position and
 * toggling all belong to the caller.
 */
package com.caltania.cmod.feature.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caltania.cmod.R
import com.caltania.cmod.feature.stores.steam.Accent
import com.caltania.cmod.feature.stores.steam.CardBorder
import com.caltania.cmod.feature.stores.steam.TextPrimary
import com.caltania.cmod.feature.stores.steam.TextSecondary
import com.caltania.cmod.shared.ui.nav.paneNavItem

/**
 * The Wine debug channels as a grid of toggles, shrinking to leave room for what follows it; [onViewportChanged] gets the grid's window top and
 * height so a controller can keep the active toggle in view.
 */
@Composable
fun ColumnScope.ChannelGrid(
    channels: List<String>,
    selectedChannels: Set<String>,
    gridState: LazyGridState,
    onViewportChanged: (Float, Int) -> Unit,
    onToggle: (String) -> Unit,
) {
    // With no channels only this notice is shown and the grid is never composed, so
    // onViewportChanged is not called and gridState is left untouched.
    if (channels.isEmpty()) {
        Text(stringResource(R.string.settings_debug_no_channels_available), color = TextSecondary, fontSize = 13.sp)
        return
    }
    // Columns are at least 110dp wide, as many as fit: a 360dp width takes three (3 × 110 + 2 × 8
    // = 346), while four would need 464. The weight with fill = false lets the grid take at most
    // the column's leftover space and no more than its content needs, so it scrolls instead of
    // pushing later siblings off screen. The reported top is in window pixels and the height in
    // pixels, sent after each layout that moves or resizes the grid.
    LazyVerticalGrid(
        columns = GridCells.Adaptive(110.dp),
        state = gridState,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        modifier = Modifier
            .weight(1f, fill = false)
            .onGloballyPositioned { onViewportChanged(it.positionInWindow().y, it.size.height) },
    ) {
        // The channel name is the item key, so each name may appear only once in the list; lazy
        // layouts reject duplicate keys.
        items(channels, key = { it }) { channel ->
            val on = channel in selectedChannels
            // Clip comes before background so the fill follows the rounded corners, and padding
            // comes last so it sits inside the border and the touch area.
            Text(
                text = channel,
                color = if (on) TextPrimary else TextSecondary,
                fontSize = 13.sp,
                textAlign = TextAlign.Center,
                modifier = Modifier
                    .paneNavItem(cornerRadius = 10.dp, onClick = { onToggle(channel) })
                    .clip(RoundedCornerShape(10.dp))
                    .background(if (on) Accent.copy(alpha = 0.25f) else Color.Transparent)
                    .border(1.dp, if (on) Accent else CardBorder, RoundedCornerShape(10.dp))
                    .clickable { onToggle(channel) }
                    .padding(vertical = 8.dp),
            )
        }
    }
}

/** A dialog's footer: its buttons side by side. */
@Composable
fun DialogPaneButtonRow(content: @Composable RowScope.() -> Unit) {
    // The buttons get no weight here; a caller that wants equal widths passes Modifier.weight
    // through DdFooterButton's modifier.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
        content = content,
    )
}

/** A footer button of a dialog, filled when [isPrimary]; a controller can run it too. */
@Composable
fun DdFooterButton(onClick: () -> Unit, label: String, isPrimary: Boolean = false, modifier: Modifier = Modifier) {
    // The caller's modifier is first in the chain, so a weight or width it sets sizes the whole
    // button, border included.
    Text(
        text = label,
        color = if (isPrimary) Color.White else TextPrimary,
        fontSize = 14.sp,
        fontWeight = FontWeight.SemiBold,
        textAlign = TextAlign.Center,
        modifier = modifier
            .paneNavItem(cornerRadius = 12.dp, onClick = onClick, isButton = true)
            .clip(RoundedCornerShape(12.dp))
            .background(if (isPrimary) Accent else Color.Transparent)
            .border(1.dp, if (isPrimary) Accent else CardBorder, RoundedCornerShape(12.dp))
            .clickable(onClick = onClick)
            .padding(vertical = 10.dp),
    )
}

/** Names this element by its focus [key]. */
fun Modifier.paneFocusable(key: String): Modifier = testTag(key)

/** Fill of the text fields inside the dark dialog cards. */
val CardDarker = Color(0xFF15151F)

/** A text button of a dark dialog card, filled when [primary]. */
@Composable
fun DialogActionButton(label: String, color: Color, onClick: () -> Unit, primary: Boolean = false) {
    // Primary gives white text on a fill of color; otherwise the text takes color with no fill
    // and, unlike DdFooterButton, no border either.
    Text(
        text = label,
        color = if (primary) Color.White else color,
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier
            .paneNavItem(cornerRadius = 9.dp, onClick = onClick, isButton = true)
            .clip(RoundedCornerShape(9.dp))
            .background(if (primary) color else Color.Transparent)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp),
    )
}

/** Icon and button colour of warning popups. */
val WarningAmber = Color(0xFFFFB74D)
