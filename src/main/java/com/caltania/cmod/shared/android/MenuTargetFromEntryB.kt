/*
 * Behaves like MenuTargetFromEntry: each call writes the entry's target into the captured
 * menu-target state.
 */
package com.caltania.cmod.shared.android

import androidx.compose.runtime.MutableState
import com.caltania.cmod.shared.android.DirectoryPickerDialog.Entry
import java.io.File

internal class MenuTargetFromEntryB(
    private val entry: Entry,
    private val menuTarget: MutableState<File?>,
) : () -> Unit {
    override fun invoke() {
        menuTarget.value = entry.target
    }
}
