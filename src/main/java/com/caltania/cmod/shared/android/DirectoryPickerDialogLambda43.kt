/*
 * Captures a dialog, its Window, a path and a File, four lists, a SelectionMode, a selection set,
 * four selection callbacks and three Ints, then acts as a two-argument function passing them, with
 * the call's Composer and Int, to DirectoryPickerDialog.lambda43.
 */
package com.caltania.cmod.shared.android

import android.view.Window
import androidx.compose.runtime.Composer
import java.io.File

class DirectoryPickerDialogLambda43(
    private val dialog: DirectoryPickerDialog,
    private val window: Window,
    private val path: String,
    private val file: File,
    private val items: List<*>,
    private val mode: DirectoryPickerDialog.SelectionMode,
    private val selection: Set<*>,
    private val itemsB: List<*>,
    private val itemsC: List<*>,
    private val itemsD: List<*>,
    private val onSelectA: (Any?, Any?) -> Any?,
    private val onSelectB: (Any?) -> Any?,
    private val onSelectC: () -> Any?,
    private val onSelectD: (Any?) -> Any?,
    private val indexA: Int,
    private val indexB: Int,
    private val indexC: Int,
) : (Any?, Any?) -> Any? {
    /**
     * Arguments go in constructor order; a p1 that is not a Composer or a p2 that is not an Int
     * makes the cast throw.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? = DirectoryPickerDialog.lambda43(
        dialog,
        window,
        path,
        file,
        items,
        mode,
        selection,
        itemsB,
        itemsC,
        itemsD,
        onSelectA,
        onSelectB,
        onSelectC,
        onSelectD,
        indexA,
        indexB,
        indexC,
        p1 as Composer,
        p2 as Int,
    )
}
