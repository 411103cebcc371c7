/*
 * Builds the bottom row of the directory picker as a Compose footer. It shows the chosen path,
 * then an optional paste chip, a new-folder chip, a root selector and a close button. All state
 * lives in MutableState objects owned by the caller. Reading their values during invoke makes the
 * row recompose when they change, and the buttons write back into the same objects rather than
 * keeping any state here.
 */
package com.caltania.cmod.shared.android

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ContentPaste
import androidx.compose.material.icons.outlined.CreateNewFolder
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.caltania.cmod.R
import com.caltania.cmod.shared.ui.nav.PaneNavRegistry
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlin.Pair

/**
 * Every MutableState is shared with the caller. Writes made here, such as to currentDir,
 * rootsExpanded and showNewFolder, are seen by whoever else holds them.
 */
internal class DirectoryPickerFooterContent(
    private val title: String,
    private val context: Context,
    private val scope: CoroutineScope,
    private val currentDir: MutableState<File>,
    private val managedRoots: List<DirectoryPickerDialog.ManagedRoot>,
    private val rootsRegistry: PaneNavRegistry,
    private val onDismiss: () -> Unit,
    private val selectedFile: MutableState<File?>,
    private val clipboard: MutableState<Pair<File, Boolean>?>,
    private val transferProgress: MutableState<Float?>,
    private val transferLabel: MutableState<String?>,
    private val transferJob: MutableState<Job?>,
    private val refreshTick: MutableState<Int>,
    private val showNewFolder: MutableState<Boolean>,
    private val rootsExpanded: MutableState<Boolean>,
) {
    /**
     * Must be called from a composable context. The Row body relies on RowScope for
     * Modifier.weight.
     */
    @Composable
    operator fun invoke() {
        Row(
            modifier =
                Modifier
                    .fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The path falls back to the current directory when nothing is selected. For example,
            // a null selection in /sdcard/Download shows /sdcard/Download. Weight 1f gives this
            // label the width left over by the fixed-size controls.
            DirectoryPickerDialog.FooterInfo(
                title = title,
                path = selectedFile.value?.absolutePath ?: currentDir.value.absolutePath,
                modifier = Modifier.weight(1f),
            )
            // Paste is only offered while something is on the clipboard
            if (clipboard.value != null) {
                // currentDir.value is read inside the lambda, so paste targets the directory
                // current at click time. The transfer states are passed so the paste can report
                // progress and its job.
                DirectoryPickerDialog.SecondaryActionChip(
                    label = DirectoryPickerDialog.activityString(R.string.file_manager_paste),
                    icon = Icons.Outlined.ContentPaste,
                    enabled = true,
                    onClick = { pasteInto(context, scope, clipboard, transferProgress, transferLabel, transferJob, refreshTick, currentDir.value) },
                )
            }
            // Only raises the flag. No folder is created in this class.
            DirectoryPickerDialog.SecondaryActionChip(
                label = DirectoryPickerDialog.activityString(R.string.file_manager_new_folder),
                icon = Icons.Outlined.CreateNewFolder,
                enabled = true,
                onClick = { showNewFolder.value = true },
            )
            // A selection turns the chosen path into a File, becomes the new current directory and
            // collapses the menu. The width is kept between 150 and 182 dp.
            DirectoryPickerDialog.ManageRootSelector(
                roots = managedRoots,
                currentDir = currentDir.value,
                expanded = rootsExpanded.value,
                onExpandedChange = { rootsExpanded.value = it },
                onSelect = {
                    currentDir.value = File(it)
                    rootsExpanded.value = false
                },
                registry = rootsRegistry,
                modifier = Modifier.widthIn(min = 150.dp, max = 182.dp),
            )
            // Closing only calls onDismiss. No clipboard or transfer state is reset here.
            DirectoryPickerDialog.FooterActionButton(
                DirectoryPickerDialog.activityString(R.string.common_ui_close),
                modifier = Modifier.height(DirectoryPickerDialog.FooterButtonHeight),
                onClick = onDismiss,
            )
        }
    }
}
