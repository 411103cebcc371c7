/*
 * Wraps the listener as a Boolean callback that forwards each gamepad vibration toggle unchanged.
 */
package com.caltania.cmod.runtime.display

internal class InputControlsGamepadVibrationChanged(private val receiver: XServerDrawerActionListener) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) = receiver.onInputControlsGamepadVibrationChanged(enabled)
}
