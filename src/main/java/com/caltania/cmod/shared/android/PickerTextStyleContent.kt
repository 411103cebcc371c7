/*
 * Holds the third layer: under the theme, it overrides only the font family of the current text
 * style and then calls PickerDialogContent with the same arguments.
 */
package com.caltania.cmod.shared.android

import android.app.Dialog
import androidx.compose.material3.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.text.TextStyle
import com.caltania.cmod.shared.theme.winNativeFontFamily
import java.io.File

/**
 * Pins the picker dialog content to the WinNative font family by merging it into the current
 * [LocalTextStyle].
 */
@Composable
internal fun PickerTextStyleContent(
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
    // merge keeps the size, weight and colour already set in LocalTextStyle and replaces only
    // fontFamily. Reached through PickerThemeContent, the style read here is the one in effect
    // inside WinNativeTheme.
    CompositionLocalProvider(
        LocalTextStyle provides LocalTextStyle.current.merge(TextStyle(fontFamily = winNativeFontFamily)),
    ) {
        // Components that read LocalTextStyle pick up the family, but a Material3 Text given its
        // own fontFamily still uses that one.
        PickerDialogContent(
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
