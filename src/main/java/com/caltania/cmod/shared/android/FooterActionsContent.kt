/*
 * Renders the picker dialog's footer buttons: Cancel calls onDismiss directly, and OK reports a
 * path through onSelect. Selection mode and the file and directory states come in through the
 * constructor. The OK handler reads those MutableState holders only when it is clicked, so it
 * reports whatever is current at that moment. In FILE mode it reports the selected file's absolute
 * path; in any other mode it reports the current directory's.
 */
package com.caltania.cmod.shared.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.caltania.cmod.R
import java.io.File

internal class FooterActionsContent(
    private val onDismiss: () -> Unit,
    private val mode: DirectoryPickerDialog.SelectionMode,
    private val selectedFileState: MutableState<File?>,
    private val currentDirState: MutableState<File>,
    private val onSelect: (String) -> Unit,
) {
    @Composable
    fun Content() {
        // The buttons sit at the end of the row with 8dp between them.
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
            verticalAlignment = Alignment.Top,
        ) {
            com.caltania.cmod.shared.android.DirectoryPickerDialog.FooterActionButton(
                label = com.caltania.cmod.shared.android.DirectoryPickerDialog.activityString(R.string.common_ui_cancel),
                modifier = Modifier.height(com.caltania.cmod.shared.android.DirectoryPickerDialog.FooterButtonHeight),
                onClick = onDismiss,
            )
            // The click lambda is remembered with the four arguments as keys. It still sees later
            // selection changes, because it holds the state objects and reads their values only
            // when clicked.
            com.caltania.cmod.shared.android.DirectoryPickerDialog.FooterActionButton(
                label = com.caltania.cmod.shared.android.DirectoryPickerDialog.activityString(R.string.common_ui_ok),
                modifier = Modifier.height(com.caltania.cmod.shared.android.DirectoryPickerDialog.FooterButtonHeight),
                onClick = remember(mode, onSelect, selectedFileState, currentDirState) {
                    {
                        confirmSelection(
                            mode = mode,
                            onSelect = onSelect,
                            selectedFile = selectedFileState,
                            currentDir = currentDirState,
                        )
                    }
                },
            )
        }
    }

    // In file mode nothing is reported until a file has been selected.
    private fun confirmSelection(
        mode: DirectoryPickerDialog.SelectionMode,
        onSelect: (String) -> Unit,
        selectedFile: MutableState<File?>,
        currentDir: MutableState<File>,
    ) {
        val path =
            if (mode == DirectoryPickerDialog.SelectionMode.FILE) {
                // With no file selected, the early return leaves confirmSelection, so onSelect is
                // never called.
                selectedFile.value?.absolutePath ?: return
            } else {
                // Every mode other than FILE ends up here, so a highlighted file is ignored and
                // the directory being browsed is reported.
                currentDir.value.absolutePath
            }
        onSelect(path)
    }
}
