/*
 * Carries everything one drawer call needs: the drawer, task manager and logs pane states; the
 * current pane; the listener and close callback; three item callbacks; two composable content
 * slots; and several flags and ints. When Compose invokes the adapter, all of it goes to
 * drawerLambda77 followed by the Composer and change flags.
 */
package com.caltania.cmod.runtime.display

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer

/** Lambda adapter that forwards its captured values to the drawer lambda body. */
class XServerDrawerMenuLambda77(
    private val state: XServerDrawerState,
    private val taskManagerState: TaskManagerPaneState,
    private val logsState: LogsPaneState,
    private val pane: DrawerPane,
    private val onPaneSelected: (DrawerPane) -> Unit,
    private val listener: XServerDrawerActionListener,
    private val onClose: () -> Unit,
    private val expanded: Boolean,
    private val value: Int,
    private val value1: Int,
    private val value2: Int,
    private val onAction: (XServerDrawerItem) -> Unit,
    private val contentA: @Composable () -> Unit,
    private val onSecondary: (XServerDrawerItem) -> Unit,
    private val contentB: @Composable () -> Unit,
    private val value3: Int,
    private val value4: Int,
    private val enabled: Boolean,
    private val onTertiary: (XServerDrawerItem) -> Unit,
    private val value5: Int,
    private val value6: Int,
    private val value7: Int
) : (Composer?, Int) -> Unit {
    override fun invoke(c: Composer?, changed: Int) {
        // Twenty-two captured values precede the composer and changed flags. onAction, onSecondary
        // and onTertiary share the type (XServerDrawerItem) -> Unit, and contentA and contentB are
        // both composable slots. The eight ints are also positional. Any mismatch with
        // drawerLambda77's parameter order compiles but wires the wrong callback, content or
        // number.
        drawerLambda77(
            state,
            taskManagerState,
            logsState,
            pane,
            onPaneSelected,
            listener,
            onClose,
            expanded,
            value,
            value1,
            value2,
            onAction,
            contentA,
            onSecondary,
            contentB,
            value3,
            value4,
            enabled,
            onTertiary,
            value5,
            value6,
            value7,
            c,
            changed)
    }
}
