/*
 * Captures the drawer state and listener, three click callbacks, two composable content slots, two
 * flags and six ints. These are forwarded to drawerLambda8 when Compose invokes the adapter with a
 * Composer and change flags.
 */
package com.caltania.cmod.runtime.display

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer

/** Lambda adapter that forwards its captured values to the drawer lambda body. */
class XServerDrawerMenuLambda8(
    private val state: XServerDrawerState,
    private val listener: XServerDrawerActionListener,
    private val enabled: Boolean,
    private val onClick: () -> Unit,
    private val onClick1: () -> Unit,
    private val onClick2: () -> Unit,
    private val value: Int,
    private val value1: Int,
    private val value2: Int,
    private val content: @Composable () -> Unit,
    private val content1: @Composable () -> Unit,
    private val active: Boolean,
    private val value3: Int,
    private val value4: Int,
    private val value5: Int
) : (Composer?, Int) -> Unit {
    override fun invoke(c: Composer?, changed: Int) {
        // onClick, onClick1 and onClick2 share a type, as do content and content1 and the six
        // ints. Their positions alone decide which argument each becomes in drawerLambda8, so the
        // order here must match its declaration.
        drawerLambda8(
            state,
            listener,
            enabled,
            onClick,
            onClick1,
            onClick2,
            value,
            value1,
            value2,
            content,
            content1,
            active,
            value3,
            value4,
            value5,
            c,
            changed)
    }
}
