/*
 * Packages eighteen values for UnifiedActivity.lambda142 so that call can run later through a
 * plain two-argument function. They include the optional Steam, GOG and Epic entries, the title
 * and subtitle, the click and long-click handlers and the margin flags. Invoking it casts the
 * first argument to Composer and the second to Int, then appends them after the captured values.
 */
package com.caltania.cmod.app.shell

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.caltania.cmod.feature.stores.epic.data.EpicGame
import com.caltania.cmod.feature.stores.gog.data.GOGGame
import com.caltania.cmod.feature.stores.steam.data.SteamApp

class UnifiedActivityLambda142(
    val activity: UnifiedActivity,
    val steamApp: SteamApp?,
    val gogGame: GOGGame?,
    val epicGame: EpicGame?,
    val changed: Int,
    val changed1: Int,
    val isActive: Boolean,
    val isSelected: Boolean,
    val title: String,
    val subtitle: String,
    val onClick: Function0<*>,
    val onLongClick: Function0<*>,
    val discardTrailingMargin: Boolean,
    val compactTrailingMargin: Boolean,
    val modifier: Modifier,
    val changed2: Int,
    val changed3: Int,
    val default: Int
) : (Any?, Any?) -> Any? {

    override fun invoke(p0: Any?, p1: Any?): Any? {
        // Argument order must match lambda142's parameters exactly. Five Int, four Boolean, two
        // String and two Function0 values sit side by side, so swapping two of the same type would
        // still compile but pass wrong values.
        return UnifiedActivity.lambda142(activity, steamApp, gogGame, epicGame, changed, changed1, isActive, isSelected, title, subtitle, onClick, onLongClick, discardTrailingMargin, compactTrailingMargin, modifier, changed2, changed3, default, p0 as Composer, p1 as Int)
    }
}
