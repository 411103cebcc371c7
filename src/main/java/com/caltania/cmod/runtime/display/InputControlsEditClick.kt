/*
 * Adapts the listener into a no-argument callback for input controls edit clicks.
 */
package com.caltania.cmod.runtime.display

internal class InputControlsEditClick(private val receiver: XServerDrawerActionListener) : () -> Unit {
    override fun invoke() = receiver.onInputControlsEditClick()
}
