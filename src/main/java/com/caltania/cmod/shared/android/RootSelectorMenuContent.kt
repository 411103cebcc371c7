/*
 * Renders the body of a root-selector dropdown, listing managed roots first and then plain
 * directory roots, one clickable row each. Every row passes its directory to onRootSelected. A row
 * is highlighted when isSameOrDescendant holds for currentDir against that row's directory. The
 * ColumnScope receiver means it must be composed inside a column-shaped container such as a
 * dropdown menu. A small function object that dismisses a Dialog is also defined here.
 */
package com.caltania.cmod.shared.android

import android.app.Dialog
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.LocalRippleConfiguration
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caltania.cmod.shared.android.DirectoryPickerDialog.Accent
import com.caltania.cmod.shared.android.DirectoryPickerDialog.ManagedRoot
import com.caltania.cmod.shared.android.DirectoryPickerDialog.TextPrimary
import com.caltania.cmod.shared.android.DirectoryPickerDialog.isSameOrDescendant
import com.caltania.cmod.shared.ui.nav.LocalPaneNav
import com.caltania.cmod.shared.ui.nav.PaneNavRegistry
import com.caltania.cmod.shared.ui.nav.paneNavItem
import java.io.File

/**
 * The ExperimentalMaterial3Api opt-in covers LocalRippleConfiguration. Either list may be empty,
 * and that section then adds no rows.
 */
@Composable
@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
internal fun ColumnScope.RootSelectorMenuContent(
    navRegistry: PaneNavRegistry,
    extraRoots: List<ManagedRoot>,
    roots: List<File>,
    currentDir: File,
    onRootSelected: (File) -> Unit,
) {
    // Providing null for the ripple configuration turns off Material ripples for these rows, and
    // navRegistry becomes the LocalPaneNav value for everything composed inside.
    CompositionLocalProvider(
        LocalRippleConfiguration provides null,
        LocalPaneNav provides navRegistry,
    ) {
        // Caps the menu at 360dp, so longer root lists scroll within it instead of growing the
        // menu.
        Column(
            modifier = Modifier
                .heightIn(max = 360.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Managed roots come first, so index 0 here is the menu's first row. With two managed
            // roots and three plain roots, only the first managed root gets isFirst.
            extraRoots.forEachIndexed { index, root ->
                val selected = isSameOrDescendant(currentDir, File(root.path))
                // Both click handlers receive the same File(root.path), so either one selects the
                // same root.
                DropdownMenuItem(
                    modifier =
                        Modifier
                            .paneNavItem(
                                padding = 6.dp,
                                isFirst = index == 0,
                                onClick = { onRootSelected(File(root.path)) },
                            ).background(
                                if (selected) {
                                    // Selected rows get an 8% alpha accent tint, and other rows
                                    // stay transparent.
                                    Accent.copy(alpha = 0.08f)
                                } else {
                                    Color.Transparent
                                },
                            ),
                    text = {
                        ManagedRootLabel(
                            root = root,
                            selected = selected,
                        )
                    },
                    onClick = { onRootSelected(File(root.path)) },
                )
            }
            // Plain roots are already File objects and are passed and compared as given, without
            // the path rebuilding used for managed roots.
            roots.forEachIndexed { index, root ->
                val selected = isSameOrDescendant(currentDir, root)
                // The row shows root.absolutePath on one ellipsized line, switching to the accent
                // colour and semi-bold when selected.
                DropdownMenuItem(
                    modifier =
                        Modifier
                            .paneNavItem(
                                padding = 6.dp,
                                // Only the first item of the whole menu when there are no managed roots
                                isFirst = extraRoots.isEmpty() && index == 0,
                                onClick = { onRootSelected(root) },
                            ).background(
                                if (selected) {
                                    Accent.copy(alpha = 0.08f)
                                } else {
                                    Color.Transparent
                                },
                            ),
                    text = {
                        Text(
                            text = root.absolutePath,
                            color = if (selected) Accent else TextPrimary,
                            fontSize = 11.sp,
                            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                        )
                    },
                    onClick = { onRootSelected(root) },
                )
            }
        }
    }
}

/**
 * Wraps a Dialog as a no-argument function, and invoking it dismisses that dialog through
 * dismissPicker.
 */
private class DismissPickerAction(
    private val dialog: Dialog,
) : () -> Unit {
    override fun invoke() {
        dialog.dismissPicker()
    }
}
