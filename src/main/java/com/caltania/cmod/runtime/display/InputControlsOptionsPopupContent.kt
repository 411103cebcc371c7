/*
 * Renders the option names as a scrollable popup pane and highlights the entry at selectedIndex.
 * Picking an entry reports its index through onSelected and then calls onDismiss. Because of this
 * order, the caller's selection is updated before the popup closes.
 */
package com.caltania.cmod.runtime.display

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

internal class InputControlsOptionsPopupContent(
    private val paneScale: Float,
    private val shape: RoundedCornerShape,
    private val scrollState: ScrollState,
    private val options: List<String>,
    private val selectedIndex: Int,
    private val onSelected: (Int) -> Unit,
    private val onDismiss: () -> Unit
) {
    @Composable
    fun Content() {
        // Every size scales with paneScale. With paneScale 1.5, the width stays between 240 and
        // 420 dp, and the height caps at 390 dp, beyond which the list scrolls. Clipping comes
        // before background so that the fill stays inside the rounded shape.
        Column(
            modifier = Modifier
                .widthIn(min = (160f * paneScale).dp, max = (280f * paneScale).dp)
                .clip(shape)
                .background(paneSurfaceColor)
                .border(1.dp, RestingCardBorder, shape)
                .heightIn(max = (260f * paneScale).dp)
                .verticalScroll(scrollState)
                .padding((5f * paneScale).dp),
            verticalArrangement = Arrangement.spacedBy((4f * paneScale).dp),
        ) {
            // An index outside the list, such as -1, leaves every entry unhighlighted.
            options.forEachIndexed { index, name ->
                InputControlsOptionItem(
                    name = name,
                    isSelected = index == selectedIndex,
                    onClick = {
                        onSelected(index)
                        onDismiss()
                    },
                )
            }
        }
    }
}
