/*
 * Wraps the listener as a Boolean callback that forwards each tap-to-click toggle unchanged.
 */
package com.caltania.cmod.runtime.display

internal class InputControlsTapToClickChanged(private val receiver: XServerDrawerActionListener) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) = receiver.onInputControlsTapToClickChanged(enabled)
}
