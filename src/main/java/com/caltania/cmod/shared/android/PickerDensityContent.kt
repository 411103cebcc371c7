/*
 * Sets up the outer layer of the picker's wrapper chain: it keeps the inherited pixel density but
 * drops the system font scale, then passes every argument unchanged to PickerThemeContent. The
 * calls then nest density, theme, text style and dialog content, so every later layer measures
 * text under this override.
 */
package com.caltania.cmod.shared.android

import android.app.Dialog
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import java.io.File

/**
 * Provides [LocalDensity] inside the picker dialog with the current density and the font scale
 * pinned to 1.
 */
@Composable
internal fun PickerDensityContent(
    dialog: Dialog,
    title: String,
    initialDir: File,
    roots: List<File>,
    mode: DirectoryPickerDialog.SelectionMode,
    allowedExtensions: Set<String>,
    managedRoots: List<DirectoryPickerDialog.ManagedRoot>,
    extraRoots: List<DirectoryPickerDialog.ManagedRoot>,
    containers: List<DirectoryPickerDialog.ManagedContainer>,
    onRunFile: (String, Int) -> Unit,
    onCreateShortcut: (String) -> Unit,
    onSelected: (String) -> Unit,
) {
    // Reads the density in effect where the picker is composed, so only the font scale changes and
    // dp sizes stay the same.
    val base = LocalDensity.current
    // With fontScale 1, sp converts like dp: 14.sp at density 2.75 gives 14 × 1 × 2.75 = 38.5 px,
    // even when the system font size is set to 1.3.
    CompositionLocalProvider(LocalDensity provides Density(base.density, fontScale = 1f)) {
        PickerThemeContent(
            dialog,
            title,
            initialDir,
            roots,
            mode,
            allowedExtensions,
            managedRoots,
            extraRoots,
            containers,
            onRunFile,
            onCreateShortcut,
            onSelected,
        )
    }
}
