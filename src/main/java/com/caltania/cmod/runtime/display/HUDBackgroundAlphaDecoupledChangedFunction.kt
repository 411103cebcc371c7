/*
 * Adapts a Boolean callback into a call to onHUDBackgroundAlphaDecoupledChanged, passing the value
 * through unchanged.
 */
package com.caltania.cmod.runtime.display

class HUDBackgroundAlphaDecoupledChangedFunction(
    private val listener: XServerDrawerActionListener,
) : Function1<Boolean, Unit> {
    override fun invoke(p1: Boolean) {
        listener.onHUDBackgroundAlphaDecoupledChanged(p1)
    }
}
