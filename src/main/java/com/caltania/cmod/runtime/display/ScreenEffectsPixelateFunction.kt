/*
 * Adapts a Boolean callback into the listener's pixelate toggle, forwarding the flag unchanged.
 */
package com.caltania.cmod.runtime.display

internal class ScreenEffectsPixelateFunction(
    private val listener: XServerDrawerActionListener,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        listener.onPixelateEnabledChanged(enabled)
    }
}
