/*
 * Draws a small arrow icon whose tap sets the shared dropdownExpanded state to true. It never sets
 * the state back, so closing is left to other holders of that state, such as the popup content
 * that clears it after a selection.
 */
package com.caltania.cmod.runtime.display

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowDropDown
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class TaskManagerNewTaskDialogDropdownArrow(
    private val dropdownExpanded: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        Icon(
            imageVector = Icons.Outlined.ArrowDropDown,
            contentDescription = null,
            modifier =
                Modifier
                    .size(22.dp)
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick = { dropdownExpanded.value = true },
                    ),
            tint = DrawerTextSecondary,
        )
    }
}
