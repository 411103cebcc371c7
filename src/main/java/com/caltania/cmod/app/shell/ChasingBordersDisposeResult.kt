/*
 * Compose calls dispose when this effect leaves composition, and that clears the activity's
 * chasingBordersPaused flag.
 */
package com.caltania.cmod.app.shell

import androidx.compose.runtime.DisposableEffectResult

class ChasingBordersDisposeResult(
    private val activity: UnifiedActivity,
) : DisposableEffectResult {
    override fun dispose() {
        activity.chasingBordersPaused.value = false
    }
}
