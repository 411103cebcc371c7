/*
 * Compose effect result that, when disposed, clears the drawer state holder's pane visibility
 * listener.
 */
package com.caltania.cmod.runtime.display

import androidx.compose.runtime.DisposableEffectResult

internal class XServerDrawerPaneVisibilityEffect(
    private val stateHolder: XServerDrawerStateHolder,
) : DisposableEffectResult {
    override fun dispose() {
        stateHolder.clearPaneVisibilityListener()
    }
}
