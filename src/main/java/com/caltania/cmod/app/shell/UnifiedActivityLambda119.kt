/*
 * Holds every argument of UnifiedActivity.lambda119 except the last two, and on each invoke it
 * passes them all, the Composer and the Int it receives, returning whatever lambda119 returns.
 */
package com.caltania.cmod.app.shell

import androidx.compose.runtime.Composer

class UnifiedActivityLambda119(
    val activity: UnifiedActivity,
    val showSourceBadges: Boolean,
    val items: List<*>,
    val label: String,
    val layoutMode: LibraryLayoutMode,
    val onClick: Function0<*>,
    val changed: Int,
    val changed1: Int
) : (Any?, Any?) -> Any? {

    override fun invoke(p0: Any?, p1: Any?): Any? {
        // Both casts throw if the first argument is not a Composer or the second is not a non-null
        // Int.
        return UnifiedActivity.lambda119(activity, showSourceBadges, items, label, layoutMode, onClick, changed, changed1, p0 as Composer, p1 as Int)
    }
}
