/*
 * Wraps the listener as an Int callback that forwards the selected style value.
 */
package com.caltania.cmod.runtime.display

internal class InputControlsStyleSelected(private val receiver: XServerDrawerActionListener) : (Int) -> Unit {
    override fun invoke(style: Int) = receiver.onInputControlsStyleSelected(style)
}
