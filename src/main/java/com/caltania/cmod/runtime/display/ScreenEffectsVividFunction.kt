/*
 * Turns the listener's vivid toggle into a (Boolean) -> Unit that forwards each value.
 */
package com.caltania.cmod.runtime.display

internal class ScreenEffectsVividFunction(
    private val listener: XServerDrawerActionListener,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        listener.onVividEnabledChanged(enabled)
    }
}
