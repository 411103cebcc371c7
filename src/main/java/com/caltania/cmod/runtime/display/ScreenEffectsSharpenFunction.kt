/*
 * Exposes the listener's sharpen toggle as a plain Boolean function, forwarding values unchanged.
 */
package com.caltania.cmod.runtime.display

internal class ScreenEffectsSharpenFunction(
    private val listener: XServerDrawerActionListener,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        listener.onSharpenEnabledChanged(enabled)
    }
}
