/*
 * Draws the root selector for the current directory, wiring its expand state and root choice to
 * shared Compose state. invoke reads the current directory and the expanded flag, so a change to
 * either recomposes it, and passes roots, extra roots and the navigation registry straight through
 * to RootSelector.
 */
package com.caltania.cmod.shared.android

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.caltania.cmod.shared.ui.nav.PaneNavRegistry

import java.io.File

class RootSelectorContent(
    private val roots: List<File>,
    private val currentDirDelegate: MutableState<File>,
    private val extraRoots: List<DirectoryPickerDialog.ManagedRoot>,
    private val rootsRegistry: PaneNavRegistry,
    private val rootsExpandedDelegate: MutableState<Boolean>,
) {

    @Composable
    operator fun invoke(modifier: Modifier) {
        val currentDir by currentDirDelegate
        val rootsExpanded by rootsExpandedDelegate
        DirectoryPickerDialog.RootSelector(
            roots = roots,
            currentDir = currentDir,
            expanded = rootsExpanded,
            onExpandedChange = remember { { expanded: Boolean -> rootsExpandedDelegate.value = expanded } },
            onRootSelected =
                remember(currentDirDelegate) {
                    { root: File ->
                        currentDirDelegate.value = root
                        // Choosing a root also collapses the list, so the selector closes after
                        // each pick.
                        rootsExpandedDelegate.value = false
                    }
                },
            modifier = modifier,
            extraRoots = extraRoots,
            rootsRegistry = rootsRegistry,
        )
    }
}
