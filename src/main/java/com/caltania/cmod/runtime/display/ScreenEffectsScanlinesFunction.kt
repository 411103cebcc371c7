/*
 * Forwards each Boolean it receives straight to the listener's scanlines-enabled handler.
 */
package com.caltania.cmod.runtime.display

internal class ScreenEffectsScanlinesFunction(
    private val listener: XServerDrawerActionListener,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        listener.onScanlinesEnabledChanged(enabled)
    }
}
