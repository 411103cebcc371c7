/*
 * Wraps the listener as a Boolean callback that forwards each touchscreen haptics toggle
 * unchanged.
 */
package com.caltania.cmod.runtime.display

internal class InputControlsTouchscreenHapticsChanged(private val receiver: XServerDrawerActionListener) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) = receiver.onInputControlsTouchscreenHapticsChanged(enabled)
}
