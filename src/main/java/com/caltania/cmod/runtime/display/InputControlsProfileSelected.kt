/*
 * Wraps the listener as an Int callback that forwards the selected profile index.
 */
package com.caltania.cmod.runtime.display

internal class InputControlsProfileSelected(private val receiver: XServerDrawerActionListener) : (Int) -> Unit {
    override fun invoke(index: Int) = receiver.onInputControlsProfileSelected(index)
}
