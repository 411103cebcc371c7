/*
 * Renders the directory entry tile at a grid index, deriving its selection, menu and click
 * behaviour from shared Compose state. The constructor holds the item list and the mutable states;
 * invoke reads the menu target and selection and hands the rest to buildItemActions and EntryTile.
 * Clicking the parent entry moves up a directory, while other entries go through SelectOrOpenDir.
 */
package com.caltania.cmod.shared.android

import android.content.Context

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember

import com.caltania.cmod.shared.ui.nav.PaneNavRegistry

import java.io.File

import kotlinx.coroutines.CoroutineScope

class ItemsEntryContent(
    private val items: List<Any?>,
    private val manage: Boolean,
    private val entries: List<DirectoryPickerDialog.Entry>,
    private val mode: DirectoryPickerDialog.SelectionMode,
    private val selectedFileDelegate: MutableState<File?>,
    private val currentDirDelegate: MutableState<File>,
    private val menuRegistry: PaneNavRegistry,
    private val menuTargetDelegate: MutableState<File?>,
    private val onRunFile:
        (
            path: String,
            containerId: Int,
        ) -> Unit,
    private val context: Context,
    private val onCreateShortcut:
        (
            path: String,
        ) -> Unit,
    private val runTargetDelegate: MutableState<File?>,
    private val clipboardDelegate: MutableState<Pair<File, Boolean>?>,
    private val scope: CoroutineScope,
    private val transferProgressDelegate: MutableState<Float?>,
    private val transferLabelDelegate: MutableState<String?>,
    private val transferJobDelegate: MutableState<kotlinx.coroutines.Job?>,
    private val refreshTickDelegate: MutableState<Int>,
    private val renameTargetDelegate: MutableState<File?>,
    private val deleteTargetDelegate: MutableState<File?>,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyGridItemScope,
        index: Int,
    ) {
        // The cast assumes the item at every rendered index is an Entry; any other item throws
        // ClassCastException.
        val entry = items[index] as DirectoryPickerDialog.Entry
        val target by menuTargetDelegate
        // The menu of an entry is open while that entry is the menu target
        val isMenuOpen = manage && target?.absolutePath == entry.target.absolutePath
        val selectedFile by selectedFileDelegate
        // Paths are compared rather than File objects, so two Files naming the same absolute path
        // match; a null selection matches no entry.
        val isSelected = selectedFile?.absolutePath == entry.target.absolutePath
        // This checks reference identity against the first element of entries, not of items;
        // first() throws on an empty list.
        val isFirstEntry = entry === entries.first()
        // Parent entries, and every entry outside manage mode, get a null callback here.
        val onOpenMenu: (() -> Unit)? =
            if (manage && !entry.isParent) {
                remember(entry) { { menuTargetDelegate.value = entry.target } }
            } else {
                null
            }
        // Unlike onOpenMenu this is never null: in the cases where onOpenMenu is null, it is a
        // remembered no-op.
        val onShowMenu: () -> Unit =
            if (manage && !entry.isParent) {
                remember(entry) { { menuTargetDelegate.value = entry.target } }
            } else {
                remember { {} }
            }
        val allActions: List<DirectoryPickerDialog.EntryAction>
        // Actions are built only for the open menu, so closed tiles skip buildItemActions on each
        // recomposition.
        if (isMenuOpen) {
            allActions =
                DirectoryPickerDialog.buildItemActions(
                    onRunFile,
                    context,
                    onCreateShortcut,
                    runTargetDelegate,
                    menuTargetDelegate,
                    clipboardDelegate,
                    currentDirDelegate,
                    scope,
                    transferProgressDelegate,
                    transferLabelDelegate,
                    transferJobDelegate,
                    refreshTickDelegate,
                    renameTargetDelegate,
                    deleteTargetDelegate,
                    entry,
                )
        } else {
            allActions = emptyList()
        }
        val canSelect = mode == DirectoryPickerDialog.SelectionMode.FILE
        // Double-click selects the entry only in FILE mode; other modes get a no-op.
        val onDoubleClick: () -> Unit =
            if (canSelect) {
                remember(selectedFileDelegate, entry) { { selectedFileDelegate.value = entry.target } }
            } else {
                remember { {} }
            }
        val onClick =
            remember(entry, selectedFileDelegate, currentDirDelegate) {
                {
                    if (entry.isParent) {
                        // The selection is cleared so nothing stays selected from the directory
                        // being left.
                        selectedFileDelegate.value = null
                        // If the target has no parent, for example File("/"), parentFile is null
                        // and the directory becomes the target's own canonical form, "/".
                        currentDirDelegate.value =
                            entry.target
                                .parentFile
                                ?.canonicalFile
                                ?: entry.target.canonicalFile
                    } else {
                        // SelectOrOpenDir is built and invoked right away on each click.
                        SelectOrOpenDir(entry, selectedFileDelegate, currentDirDelegate)()
                    }
                }
            }
        // Clearing the shared target closes the menu of whichever entry holds it.
        val onMenuDismiss = remember { { menuTargetDelegate.value = null } }
        DirectoryPickerDialog.EntryTile(
            entry,
            isSelected,
            onClick,
            isFirstEntry,
            onOpenMenu,
            onShowMenu,
            isMenuOpen,
            onMenuDismiss,
            allActions,
            menuRegistry,
            onDoubleClick,
        )
    }
}
