/*
 * Adapts the listener's RTS gestures edit click into a no-argument function.
 */
package com.caltania.cmod.runtime.display

internal class TouchRtsGesturesEditFunction(
    private val listener: XServerDrawerActionListener,
) : () -> Unit {
    override fun invoke() {
        listener.onRtsGesturesEditClick()
    }
}
