/*
 * Has the same captured fields as UnifiedActivityLambda119 but forwards to
 * UnifiedActivity.lambda64, passing the badge flag, items, label, layout mode and click handler
 * before the Composer and Int.
 */
package com.caltania.cmod.app.shell

import androidx.compose.runtime.Composer

class UnifiedActivityLambda64(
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
        return UnifiedActivity.lambda64(activity, showSourceBadges, items, label, layoutMode, onClick, changed, changed1, p0 as Composer, p1 as Int)
    }
}
