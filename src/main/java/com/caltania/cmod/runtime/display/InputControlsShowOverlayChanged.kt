/*
 * Wraps the listener as a Boolean callback that forwards whether the overlay should show.
 */
package com.caltania.cmod.runtime.display

internal class InputControlsShowOverlayChanged(private val receiver: XServerDrawerActionListener) : (Boolean) -> Unit {
    override fun invoke(show: Boolean) = receiver.onInputControlsShowOverlayChanged(show)
}
