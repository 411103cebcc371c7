/*
 * Holds the innermost layer: it forwards the picker arguments to
 * DirectoryPickerDialog.DirectoryPickerDialogContent together with the dialog's window. It also
 * links cancelling and choosing a path back to dismissing the host Dialog.
 */
package com.caltania.cmod.shared.android

import android.app.Dialog
import androidx.compose.runtime.Composable
import java.io.File

@Composable
internal fun PickerDialogContent(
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
    // Cancel and the post-selection path share this one dismiss step, passed on as a function
    // reference.
    fun dismissPicker() {
        dialog.dismiss()
    }

    // onRunFile and onCreateShortcut are passed through as given and do not dismiss the dialog
    // here; only cancel and selection close it.
    DirectoryPickerDialog.DirectoryPickerDialogContent(
        window = dialog.window,
        title = title,
        initialDir = initialDir,
        roots = roots,
        mode = mode,
        allowedExtensions = allowedExtensions,
        managedRoots = managedRoots,
        extraRoots = extraRoots,
        containers = containers,
        onRunFile = onRunFile,
        onCreateShortcut = onCreateShortcut,
        onCancel = ::dismissPicker,
        onSelected = { path: String ->
            onSelected(path)
            dismissPicker()
        },
    )
}
