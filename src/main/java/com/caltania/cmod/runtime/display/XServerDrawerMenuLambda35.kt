/*
 * Captures an icon, title, subtitle, state flags and two callbacks, one for clicks and one for
 * Boolean changes. Invoking it with a Composer and change flags calls drawerLambda35 with all of
 * them.
 */
package com.caltania.cmod.runtime.display

import androidx.compose.runtime.Composer
import androidx.compose.ui.graphics.vector.ImageVector

/** Lambda adapter that forwards its captured values to the drawer lambda body. */
class XServerDrawerMenuLambda35(
    private val icon: ImageVector,
    private val title: String,
    private val selected: Boolean,
    private val enabled: Boolean,
    private val onClick: () -> Unit,
    private val subtitle: String,
    private val onChange: (Boolean) -> Unit,
    private val active: Boolean,
    private val value: Int,
    private val value1: Int
) : (Composer?, Int) -> Unit {
    override fun invoke(c: Composer?, changed: Int) {
        // The Boolean flags selected, enabled and active are positional, as are value and value1.
        // Reordering them would still compile but mix up their meanings.
        drawerLambda35(
            icon,
            title,
            selected,
            enabled,
            onClick,
            subtitle,
            onChange,
            active,
            value,
            value1,
            c,
            changed)
    }
}
