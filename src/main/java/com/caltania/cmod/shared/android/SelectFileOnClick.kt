/*
 * Sets the selected-file state to the entry's target if the entry is a selectable file, otherwise
 * to null, which clears any earlier selection.
 */
package com.caltania.cmod.shared.android

import androidx.compose.runtime.MutableState
import com.caltania.cmod.shared.android.DirectoryPickerDialog.Entry
import java.io.File

internal class SelectFileOnClick(
    private val entry: Entry,
    private val selectedFile: MutableState<File?>,
) : () -> Unit {
    override fun invoke() {
        selectedFile.value = if (entry.isSelectableFile) entry.target else null
    }
}
