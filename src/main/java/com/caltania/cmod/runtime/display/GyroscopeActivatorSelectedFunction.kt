/*
 * Adapts an Int callback into a call to onGyroscopeActivatorSelected, passing the value through
 * unchanged.
 */
package com.caltania.cmod.runtime.display

class GyroscopeActivatorSelectedFunction(
    private val listener: XServerDrawerActionListener,
) : Function1<Int, Unit> {
    override fun invoke(p1: Int) {
        listener.onGyroscopeActivatorSelected(p1)
    }
}
