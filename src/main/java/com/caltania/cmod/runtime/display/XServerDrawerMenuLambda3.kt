/*
 * Captures text styling (colours, an optional font weight, a font size), a modifier and a click
 * callback, along with two ints. These are forwarded to drawerLambda3 when Compose invokes the
 * adapter.
 */
package com.caltania.cmod.runtime.display

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

/** Lambda adapter that forwards its captured values to the drawer lambda body. */
class XServerDrawerMenuLambda3(
    private val text: String,
    private val color: Long,
    private val onClick: () -> Unit,
    private val modifier: Modifier,
    private val color1: Long,
    private val color2: Long,
    private val fontWeight: FontWeight?,
    private val fontSize: Float,
    private val value: Int,
    private val value1: Int
) : (Composer?, Int) -> Unit {
    override fun invoke(c: Composer?, changed: Int) {
        // fontWeight may be null and is passed through unchanged. The three Long colours are
        // positional, so their order here decides which colour goes where.
        drawerLambda3(
            text,
            color,
            onClick,
            modifier,
            color1,
            color2,
            fontWeight,
            fontSize,
            value,
            value1,
            c,
            changed)
    }
}
