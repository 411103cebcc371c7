/*
 * Turns the activity's immersive system bars off when the owning effect is disposed.
 */
package com.caltania.cmod.app.shell

import androidx.compose.runtime.DisposableEffectResult

class ImmersiveBarsDisposable(
    private val activity: UnifiedActivity,
) : DisposableEffectResult {
    override fun dispose() {
        activity.applyImmersiveSystemBars(false)
    }
}
