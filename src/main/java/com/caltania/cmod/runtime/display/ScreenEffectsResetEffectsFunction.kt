/*
 * Adapts a no-argument callback into the listener's reset-effects call, passing nothing else.
 */
package com.caltania.cmod.runtime.display

internal class ScreenEffectsResetEffectsFunction(
    private val listener: XServerDrawerActionListener,
) : () -> Unit {
    override fun invoke() {
        listener.onResetEffects()
    }
}
