/*
 * Holds a dialog, an entry, three flags, five click callbacks, a list, a PaneNavRegistry and three
 * Ints, and exposes them as a two-argument function. Each call forwards all of them, plus the
 * call's Composer and Int, to DirectoryPickerDialog.lambda30 and returns its result.
 */
package com.caltania.cmod.shared.android

import androidx.compose.runtime.Composer
import com.caltania.cmod.shared.ui.nav.PaneNavRegistry

@Suppress("ParameterListWrapping")
class DirectoryPickerDialogLambda30(
    private val dialog: DirectoryPickerDialog,
    private val entry: DirectoryPickerDialog.Entry,
    private val flagA: Boolean,
    private val onClickA: () -> Any?,
    private val flagB: Boolean,
    private val onClickB: () -> Any?,
    private val onClickC: () -> Any?,
    private val flagC: Boolean,
    private val onClickD: () -> Any?,
    private val items: List<*>,
    private val registry: PaneNavRegistry,
    private val onClickE: () -> Any?,
    private val indexA: Int,
    private val indexB: Int,
    private val indexC: Int,
) : (Any?, Any?) -> Any? {
    /**
     * The casts require p1 to be a Composer and p2 an Int; a null or differently typed value
     * throws before lambda30 runs.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? = DirectoryPickerDialog.lambda30(
        dialog,
        entry,
        flagA,
        onClickA,
        flagB,
        onClickB,
        onClickC,
        flagC,
        onClickD,
        items,
        registry,
        onClickE,
        indexA,
        indexB,
        indexC,
        p1 as Composer,
        p2 as Int,
    )
}
