package com.caltania.cmod.runtime.display

import androidx.compose.runtime.DisposableEffectResult

/**
 * DisposableEffect result that unregisters a slot from the pane nav registry on dispose.
 */
class PaneNavDisposable(
    private val reg: PaneNavRegistry,
    private val slot: Int,
) : DisposableEffectResult {
    /**
     * Runs when the owning effect leaves composition or its keys change.
     */
    override fun dispose() {
        reg.unregister(slot)
    }
}
