/*
 * Click callback that copies the entry's target into the menu-target state; ClearMenuTarget sets
 * such a state back to null.
 */
package com.caltania.cmod.shared.android

import androidx.compose.runtime.MutableState
import com.caltania.cmod.shared.android.DirectoryPickerDialog.Entry
import java.io.File

internal class MenuTargetFromEntry(
    private val entry: Entry,
    private val menuTarget: MutableState<File?>,
) : () -> Unit {
    override fun invoke() {
        menuTarget.value = entry.target
    }
}
