/*
 * Works like UnifiedActivityLambda64 without a click handler. It keeps the badge flag, items,
 * label, layout mode and two Int values and forwards them to UnifiedActivity.lambda87 with the
 * Composer and Int.
 */
package com.caltania.cmod.app.shell

import androidx.compose.runtime.Composer

class UnifiedActivityLambda87(
    val activity: UnifiedActivity,
    val showSourceBadges: Boolean,
    val items: List<*>,
    val label: String,
    val layoutMode: LibraryLayoutMode,
    val changed: Int,
    val changed1: Int
) : (Any?, Any?) -> Any? {

    override fun invoke(p0: Any?, p1: Any?): Any? {
        return UnifiedActivity.lambda87(activity, showSourceBadges, items, label, layoutMode, changed, changed1, p0 as Composer, p1 as Int)
    }
}
