/*
 * Wraps the listener as an Int callback that forwards the chosen label theme.
 */
package com.caltania.cmod.runtime.display

internal class InputControlsLabelThemeSelected(private val receiver: XServerDrawerActionListener) : (Int) -> Unit {
    override fun invoke(theme: Int) = receiver.onInputControlsLabelThemeSelected(theme)
}
