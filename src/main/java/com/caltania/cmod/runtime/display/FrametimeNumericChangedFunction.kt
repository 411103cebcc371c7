/*
 * Adapts a Boolean callback into a call to onFrametimeNumericChanged, passing the value through
 * unchanged.
 */
package com.caltania.cmod.runtime.display

class FrametimeNumericChangedFunction(
    private val listener: XServerDrawerActionListener,
) : Function1<Boolean, Unit> {
    override fun invoke(p1: Boolean) {
        listener.onFrametimeNumericChanged(p1)
    }
}
