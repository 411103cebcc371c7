/*
 * Holds the second layer: it wraps the picker in WinNativeTheme and passes all arguments unchanged
 * to PickerTextStyleContent.
 */
package com.caltania.cmod.shared.android

import android.app.Dialog
import androidx.compose.runtime.Composable
import com.caltania.cmod.shared.theme.WinNativeTheme
import java.io.File

@Composable
internal fun PickerThemeContent(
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
    // The theme sits inside the density override, so any sp sizes it supplies resolve with font
    // scale 1. It also encloses the text-style layer, so the style that layer reads comes from
    // within this theme.
    WinNativeTheme {
        PickerTextStyleContent(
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
