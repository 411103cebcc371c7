/*
 * Captures a text, three colours, a focus requester, a click callback and two ints. When invoked
 * with a Composer and change flags, it passes them all to drawerLambda12.
 */
package com.caltania.cmod.runtime.display

import androidx.compose.runtime.Composer
import androidx.compose.ui.focus.FocusRequester

/** Lambda adapter that forwards its captured values to the drawer lambda body. */
class XServerDrawerMenuLambda12(
    private val text: String,
    private val color1: Long,
    private val color2: Long,
    private val color3: Long,
    private val focusRequester: FocusRequester,
    private val onClick: () -> Unit,
    private val value: Int,
    private val value1: Int
) : (Composer?, Int) -> Unit {
    override fun invoke(c: Composer?, changed: Int) {
        // Arguments go in declaration order, with the composer and changed last. Swapping
        // same-typed ones, such as the Long colours, would compile but misbind them.
        drawerLambda12(
            text,
            color1,
            color2,
            color3,
            focusRequester,
            onClick,
            value,
            value1,
            c,
            changed)
    }
}
