/*
 * Wraps one Epic game, its four status flags and a click handler, forwarding them to
 * UnifiedActivity.lambda39 together with the Composer and Int supplied at each call.
 */
package com.caltania.cmod.app.shell

import androidx.compose.runtime.Composer
import com.caltania.cmod.feature.stores.epic.data.EpicGame

class UnifiedActivityLambda39(
    val activity: UnifiedActivity,
    val game: EpicGame,
    val isInstalling: Boolean,
    val isChecking: Boolean,
    val isInQueue: Boolean,
    val isInstalled: Boolean,
    val onClick: Function0<*>,
    val changed: Int,
    val default: Int
) : (Any?, Any?) -> Any? {

    override fun invoke(p0: Any?, p1: Any?): Any? {
        // The status flags are fixed at construction, so a change in status reaches lambda39 only
        // through a newly built instance.
        return UnifiedActivity.lambda39(activity, game, isInstalling, isChecking, isInQueue, isInstalled, onClick, changed, default, p0 as Composer, p1 as Int)
    }
}
