/*
 * Click callback that selects or navigates: a selectable-file entry becomes the selected file, and
 * any other entry becomes the current directory, leaving the selection as it was.
 */
package com.caltania.cmod.shared.android

import androidx.compose.runtime.MutableState
import com.caltania.cmod.shared.android.DirectoryPickerDialog.Entry
import java.io.File

internal class SelectOrOpenDir(
    private val entry: Entry,
    private val selectedFile: MutableState<File?>,
    private val currentDir: MutableState<File>,
) : () -> Unit {
    override fun invoke() {
        if (entry.isSelectableFile) {
            selectedFile.value = entry.target
        } else {
            currentDir.value = entry.target
        }
    }
}
