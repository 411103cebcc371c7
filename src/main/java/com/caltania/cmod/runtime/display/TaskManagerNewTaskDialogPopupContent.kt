/*
 * Renders the dialog's drop-down items inside a ColumnScope: one entry for each NEW_TASK_PRESETS
 * value, then a final entry labelled customLabel. Picking a preset stores its text in
 * selectedLabel and leaves custom mode. Picking the custom entry turns custom mode on but leaves
 * selectedLabel as it was. Both paths close the drop-down by clearing dropdownExpanded.
 */
package com.caltania.cmod.runtime.display

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class TaskManagerNewTaskDialogPopupContent(
    private val customLabel: String,
    private val selectedLabel: MutableState<String>,
    private val customMode: MutableState<Boolean>,
    private val dropdownExpanded: MutableState<Boolean>,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        NEW_TASK_PRESETS.forEach { preset ->
            TaskManagerActionPopupItem(
                item = preset,
                onClick = {
                    selectedLabel.value = preset
                    customMode.value = false
                    dropdownExpanded.value = false
                },
            )
        }
        TaskManagerActionPopupItem(
            item = customLabel,
            onClick = {
                customMode.value = true
                dropdownExpanded.value = false
            },
        )
    }
}
