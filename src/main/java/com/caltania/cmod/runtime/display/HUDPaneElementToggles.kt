/*
 * Draws one toggle chip for each index in elementOrder, labelled from elementNames and shown
 * active from state.hudElements, and a click flips that element through the listener.
 */
package com.caltania.cmod.runtime.display

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun HUDPaneElementToggles(
    elementOrder: List<Int>,
    elementNames: List<String>,
    state: XServerDrawerState,
    listener: XServerDrawerActionListener,
    paneScale: Float,
) {
    // Chips follow elementOrder, and an index out of range for elementNames or hudElements throws.
    elementOrder.forEach { elementIndex ->
        val elementName = elementNames[elementIndex]
        val isSelected = state.hudElements[elementIndex]
        // Reads the current element state when clicked rather than the value at composition
        val onToggle: () -> Unit = remember(listener, elementIndex, state) {
            {
                listener.onHUDElementToggled(
                    elementIndex,
                    !state.hudElements[elementIndex]
                )
            }
        }

        // The chip and the navigation modifier share one onToggle, and minHeight scales 16 by
        // paneScale, so 1.5 gives 24.dp.
        HUDToggleChip(
            label = elementName,
            isActive = isSelected,
            onClick = onToggle,
            modifier = paneNavItem(
                onClick = onToggle,
                modifier = Modifier,
                minHeight = (16f * paneScale).dp
            )
        )
    }
}
