/*
 * Stores an icon, its description, tint, background and border colour as Long values, an alpha, a
 * modifier and a click handler. It replays them into UnifiedActivity.lambda55 whenever it is
 * called with a Composer and an Int.
 */
package com.caltania.cmod.app.shell

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector

class UnifiedActivityLambda55(
    val activity: UnifiedActivity,
    val icon: ImageVector,
    val description: String,
    val tint: Long,
    val background: Long,
    val modifier: Modifier,
    val alpha: Float,
    val borderColor: Long,
    val onClick: Function0<*>,
    val changed: Int,
    val default: Int
) : (Any?, Any?) -> Any? {

    override fun invoke(p0: Any?, p1: Any?): Any? {
        // tint, background and borderColor are all Long, so mixing up their positions here would
        // compile but pass the wrong values.
        return UnifiedActivity.lambda55(activity, icon, description, tint, background, modifier, alpha, borderColor, onClick, changed, default, p0 as Composer, p1 as Int)
    }
}
