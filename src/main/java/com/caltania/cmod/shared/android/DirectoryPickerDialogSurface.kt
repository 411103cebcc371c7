/*
 * Draws the directory picker as a card: a Material3 Surface fills the available width, is never
 * shorter than 360dp, and uses 16dp rounded corners with the dark fill and 1dp border colours from
 * DirectoryPickerDialog. All state holders, registries and callbacks are handed unchanged to
 * DirectoryPickerDialogContentLambda, and its Content() is drawn inside the card. The MutableState
 * values belong to the caller. Reads and writes of selection, clipboard, transfer and target state
 * happen through the same instances the caller holds.
 */
package com.caltania.cmod.shared.android

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.caltania.cmod.shared.ui.nav.PaneNavRegistry

import java.io.File

/**
 * Makes no decisions itself and passes every parameter on by position. Several parameters share a
 * type, such as the four MutableState<File?> targets and the three PaneNavRegistry values. If they
 * are reordered here without matching the callee, two of them could be swapped and the code would
 * still compile.
 */
@Composable
internal fun DirectoryPickerDialogSurface(
    startPadding: Float,
    folderListMinHeight: Float,
    manage: Boolean,
    footerRegistry: PaneNavRegistry,
    entryCountMaxWidth: Float,
    entryCountLabel: String,
    selectedFile: androidx.compose.runtime.MutableState<File?>,
    currentDir: androidx.compose.runtime.MutableState<File>,
    gridViewportTop: androidx.compose.runtime.MutableState<Float>,
    gridViewportHeight: androidx.compose.runtime.MutableIntState,
    entries: List<DirectoryPickerDialog.Entry>,
    folderGridMinSize: Float,
    gridState: LazyGridState,
    onRunFile: (String, Int) -> Unit,
    context: android.content.Context,
    onCreateShortcut: (String) -> Unit,
    scope: kotlinx.coroutines.CoroutineScope,
    mode: DirectoryPickerDialog.SelectionMode,
    menuRegistry: PaneNavRegistry,
    menuTarget: androidx.compose.runtime.MutableState<File?>,
    runTarget: androidx.compose.runtime.MutableState<File?>,
    clipboard: androidx.compose.runtime.MutableState<Pair<File, Boolean>?>,
    transferProgress: androidx.compose.runtime.MutableState<Float?>,
    transferLabel: androidx.compose.runtime.MutableState<String?>,
    transferJob: androidx.compose.runtime.MutableState<kotlinx.coroutines.Job?>,
    refreshTick: androidx.compose.runtime.MutableState<Int>,
    renameTarget: androidx.compose.runtime.MutableState<File?>,
    deleteTarget: androidx.compose.runtime.MutableState<File?>,
    title: String,
    managedRoots: List<DirectoryPickerDialog.ManagedRoot>,
    rootsRegistry: PaneNavRegistry,
    onDismiss: () -> Unit,
    showNewFolder: androidx.compose.runtime.MutableState<Boolean>,
    rootsExpanded: androidx.compose.runtime.MutableState<Boolean>,
    roots: List<File>,
    extraRoots: List<DirectoryPickerDialog.ManagedRoot>,
    onSelect: (String) -> Unit,
    footerTitle: String,
    footerSubtitle: String
) {
    // heightIn sets only a minimum, so the card grows with its content but never drops below
    // 360dp. fillMaxWidth takes its width from the dialog's constraints.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 360.dp),
        shape = RoundedCornerShape(16.dp),
        color = DirectoryPickerDialog.CardDark,
        border = BorderStroke(1.dp, DirectoryPickerDialog.CardBorder)
    ) {
        // Content() is called on the result inside the Surface's content slot, so it draws over
        // the card's fill and within its rounded border.
        DirectoryPickerDialogContentLambda(
            startPadding,
            folderListMinHeight,
            manage,
            footerRegistry,
            entryCountMaxWidth,
            entryCountLabel,
            selectedFile,
            currentDir,
            gridViewportTop,
            gridViewportHeight,
            entries,
            folderGridMinSize,
            gridState,
            onRunFile,
            context,
            onCreateShortcut,
            scope,
            mode,
            menuRegistry,
            menuTarget,
            runTarget,
            clipboard,
            transferProgress,
            transferLabel,
            transferJob,
            refreshTick,
            renameTarget,
            deleteTarget,
            title,
            managedRoots,
            rootsRegistry,
            onDismiss,
            showNewFolder,
            rootsExpanded,
            roots,
            extraRoots,
            onSelect,
            footerTitle,
            footerSubtitle
        ).Content()
    }
}
