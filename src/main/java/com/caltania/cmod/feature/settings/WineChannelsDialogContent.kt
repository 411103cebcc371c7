/*
 * Draws a centered dialog for picking Wine debug channels, with a title, a hint, a grid of
 * toggleable channels and a cancel/save footer. WineChannelsDialogContent is the entry point: its
 * invoke fills the safe drawing area and passes its constraints to WineChannelsBoxContent, which
 * limits the card's height to them. The chosen channels live in one shared
 * MutableState<Set<String>>, which grid toggles replace and the save button reads. The grid's
 * viewport top and height go into states the caller owns, and the footer is composed under its own
 * pane-navigation registry.
 */
package com.caltania.cmod.feature.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caltania.cmod.R
import com.caltania.cmod.shared.ui.nav.LocalPaneNav
import com.caltania.cmod.shared.ui.nav.PaneNavRegistry
import com.caltania.cmod.feature.stores.steam.CardDark
import com.caltania.cmod.feature.stores.steam.CardBorder
import com.caltania.cmod.feature.stores.steam.TextPrimary
import com.caltania.cmod.feature.stores.steam.TextSecondary
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding

/**
 * Declared on BoxWithConstraintsScope so the card can read maxHeight, the height left after the
 * outer insets and padding.
 */
@Composable
internal fun BoxWithConstraintsScope.WineChannelsBoxContent(
    options: List<String>,
    selected: MutableState<Set<String>>,
    gridState: LazyGridState,
    footerRegistry: PaneNavRegistry,
    viewportTop: MutableState<Float>,
    viewportHeight: MutableIntState,
    onDismiss: () -> Unit,
    onConfirm: (List<String>) -> Unit,
) {
    // Feeding this bound to heightIn keeps the card no taller than the space the outer box offers.
    val maxDialogHeight = maxHeight
    Box(
        modifier =
            Modifier
                .widthIn(max = 460.dp)
                .fillMaxWidth()
                .heightIn(max = maxDialogHeight)
                .clip(RoundedCornerShape(18.dp))
                .background(CardDark)
                .border(1.dp, CardBorder, RoundedCornerShape(18.dp))
                .padding(horizontal = 18.dp, vertical = 16.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(
            modifier = Modifier.fillMaxHeight(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = stringResource(R.string.settings_debug_wine_debug_channel),
                color = TextPrimary,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(modifier = Modifier.height(4.dp))
            Text(
                text = stringResource(R.string.settings_debug_channel_toggle_hint),
                color = TextSecondary,
                fontSize = 12.sp,
            )
            Spacer(modifier = Modifier.height(12.dp))
            // Each toggle reads selected.value when it runs and stores a new set. For example,
            // with {a, b}, toggling b leaves {a} and toggling c gives {a, b, c}. Assigning a new
            // set, rather than changing the old one, is what lets recomposition see the change.
            // The toggle lambda is keyed on the state holder, so it is rebuilt only when a
            // different holder is passed in. The viewport lambda copies the grid's reported top
            // and height into the caller's states.
            ChannelGrid(
                channels = options,
                selectedChannels =
                    selected.value,
                gridState = gridState,
                onViewportChanged = remember { { top, h -> viewportTop.value = top; viewportHeight.intValue = h } },
                onToggle = remember(selected) { { current -> selected.value = if (current in (selected.value)) (selected.value) - current else (selected.value) + current } },
            )
            Spacer(modifier = Modifier.height(14.dp))
            // Inside the footer, anything that reads LocalPaneNav gets footerRegistry rather than
            // any registry provided further out.
            CompositionLocalProvider(LocalPaneNav provides footerRegistry) {
                WineChannelsFooter(
                    onDismiss = onDismiss,
                    options = options,
                    selected = selected,
                    onConfirm = onConfirm,
                )
            }
        }
    }
}

@Composable
private fun WineChannelsFooter(
    onDismiss: () -> Unit,
    options: List<String>,
    selected: MutableState<Set<String>>,
    onConfirm: (List<String>) -> Unit,
) {
    // This is the same state holder that was passed in, so reading .value at click time gives the
    // newest selection, not one captured during composition.
    val latestSelected = remember(selected) { selected }
    DialogPaneButtonRow {
        DdFooterButton(
            onClick = onDismiss,
            label = stringResource(R.string.common_ui_cancel),
            modifier =
                Modifier
                    .weight(1f)
                    .paneFocusable(key = "channels-cancel"),
        )
        // With options [a, b, c] and a selection of {c, a}, onConfirm receives [a, c]. Selected
        // names that are not in options are dropped. The result is reported before onDismiss runs.
        DdFooterButton(
            onClick = {
                // Report the selected channels in the order of the option list.
                val channels = options.filter { it in latestSelected.value }
                onConfirm(channels)
                onDismiss()
            },
            label = stringResource(R.string.common_ui_save),
            isPrimary = true,
            modifier =
                Modifier
                    .weight(1f)
                    .paneFocusable(key = "channels-save"),
        )
    }
}

/**
 * Holds every input the dialog needs, so callers can compose it by calling the instance like a
 * function.
 */
internal class WineChannelsDialogContent(
    private val options: List<String>,
    private val selected: MutableState<Set<String>>,
    private val gridState: LazyGridState,
    private val footerRegistry: PaneNavRegistry,
    private val viewportTopDelegate: MutableState<Float>,
    private val viewportHeightDelegate: MutableIntState,
    private val onDismiss: () -> Unit,
    private val onConfirm: (List<String>) -> Unit,
) {
    @Composable
    operator fun invoke() {
        // The safe-drawing insets and the padding are applied before the constraints are measured,
        // so the maxHeight the card sees already excludes them. Alignment.Center places the card
        // in the middle of the remaining space.
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.safeDrawing)
                .padding(horizontal = 16.dp, vertical = 12.dp),
            contentAlignment = Alignment.Center,
        ) {
            WineChannelsBoxContent(
                options,
                selected,
                gridState,
                footerRegistry,
                viewportTopDelegate,
                viewportHeightDelegate,
                onDismiss,
                onConfirm
            )
        }
    }
}
