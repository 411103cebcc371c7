/*
 * Binds one TaskManagerProcess, its enabled flag and its callbacks into a Compose-callable
 * function. Each invocation hands them to drawerLambda17 along with the Composer and change flags.
 */
package com.caltania.cmod.runtime.display

import androidx.compose.runtime.Composer

/** Lambda adapter that forwards its captured values to the drawer lambda body. */
class XServerDrawerMenuLambda17(
    private val process: TaskManagerProcess,
    private val enabled: Boolean,
    private val value: Int,
    private val value1: Int,
    private val onClick: () -> Unit,
    private val onSelect: (TaskManagerProcess) -> Unit,
    private val onAction: () -> Unit,
    private val onDismiss: () -> Unit,
    private val value2: Int
) : (Composer?, Int) -> Unit {
    override fun invoke(c: Composer?, changed: Int) {
        // value, value1 and value2 are plain Ints, and onClick, onAction and onDismiss share a
        // type. Keep this order identical to drawerLambda17's parameters.
        drawerLambda17(
            process,
            enabled,
            value,
            value1,
            onClick,
            onSelect,
            onAction,
            onDismiss,
            value2,
            c,
            changed)
    }
}
