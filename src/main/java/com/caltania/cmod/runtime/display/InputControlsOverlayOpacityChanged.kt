/*
 * Wraps the listener as a Float callback that passes each overlay opacity value straight through.
 */
package com.caltania.cmod.runtime.display

internal class InputControlsOverlayOpacityChanged(private val receiver: XServerDrawerActionListener) : (Float) -> Unit {
    override fun invoke(opacity: Float) = receiver.onInputControlsOverlayOpacityChanged(opacity)
}
