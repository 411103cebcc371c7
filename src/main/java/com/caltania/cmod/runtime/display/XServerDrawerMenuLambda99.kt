/*
 * Captures a flag, a list of drawer items, a selection callback keyed by item id, a close
 * callback, a PaneNavRegistry and two ints. On invocation it passes these to drawerLambda99 along
 * with the Composer and change flags.
 */
package com.caltania.cmod.runtime.display

import androidx.compose.runtime.Composer

/** Lambda adapter that forwards its captured values to the drawer lambda body. */
class XServerDrawerMenuLambda99(
    private val flag: Boolean,
    private val items: List<com.caltania.cmod.runtime.display.XServerDrawerItem>,
    private val value: Int,
    private val onSelect: (com.caltania.cmod.runtime.display.XServerDrawerItemId) -> Unit,
    private val onClose: () -> Unit,
    private val registry: com.caltania.cmod.runtime.display.PaneNavRegistry,
    private val value1: Int
) : (Composer?, Int) -> Unit {
    override fun invoke(c: Composer?, changed: Int) {
        // value and value1 are both Int, so their positions must match drawerLambda99's
        // parameters.
        drawerLambda99(
            flag,
            items,
            value,
            onSelect,
            onClose,
            registry,
            value1,
            c,
            changed)
    }
}
