/*
 * Forwards a selected gesture profile number to the listener, unchecked and unchanged.
 */
package com.caltania.cmod.runtime.display

internal class TouchGestureProfileFunction(
    private val listener: XServerDrawerActionListener,
) : (Int) -> Unit {
    override fun invoke(profile: Int) {
        listener.onGestureProfileSelected(profile)
    }
}
