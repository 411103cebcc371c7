/*
 * Holds the drawer state, the current pane, the selection and close callbacks, an item action, a
 * composable content slot and several ints. When Compose invokes it, everything goes to
 * drawerLambda129 together with the Composer and change flags.
 */
package com.caltania.cmod.runtime.display

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer

/** Lambda adapter that forwards its captured values to the drawer lambda body. */
class XServerDrawerMenuLambda129(
    private val state: XServerDrawerState,
    private val pane: DrawerPane,
    private val onPaneSelected: (DrawerPane) -> Unit,
    private val onClose: () -> Unit,
    private val value: Int,
    private val value1: Int,
    private val value2: Int,
    private val onAction: (XServerDrawerItem) -> Unit,
    private val content: @Composable () -> Unit,
    private val enabled: Boolean,
    private val value3: Int,
    private val value4: Int
) : (Composer?, Int) -> Unit {
    override fun invoke(c: Composer?, changed: Int) {
        // Three consecutive Int values sit between onClose and onAction, and two more follow
        // enabled. Their order must match drawerLambda129's parameter list exactly.
        drawerLambda129(
            state,
            pane,
            onPaneSelected,
            onClose,
            value,
            value1,
            value2,
            onAction,
            content,
            enabled,
            value3,
            value4,
            c,
            changed)
    }
}
