/*
 * Adapts a Boolean callback into a call to onGyroMouseEnabledChanged, passing the value through
 * unchanged.
 */
package com.caltania.cmod.runtime.display

class GyroMouseEnabledChangedFunction(
    private val listener: XServerDrawerActionListener,
) : Function1<Boolean, Unit> {
    override fun invoke(p1: Boolean) {
        listener.onGyroMouseEnabledChanged(p1)
    }
}
