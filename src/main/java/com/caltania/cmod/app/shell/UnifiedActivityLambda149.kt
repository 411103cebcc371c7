/*
 * Keeps a label, a click handler, a selection flag, an icon and a content block for
 * UnifiedActivity.lambda149. Each invoke forwards them with the received Composer and Int.
 */
package com.caltania.cmod.app.shell

import androidx.compose.runtime.Composer

class UnifiedActivityLambda149(
    val activity: UnifiedActivity,
    val label: String,
    val onClick: Function0<*>,
    val selected: Boolean,
    val icon: Any?,
    val content: Function3<*, *, *, *>,
    val changed: Int,
    val default: Int
) : (Any?, Any?) -> Any? {

    override fun invoke(p0: Any?, p1: Any?): Any? {
        return UnifiedActivity.lambda149(activity, label, onClick, selected, icon, content, changed, default, p0 as Composer, p1 as Int)
    }
}
