/*
 * Adapts an Int callback into a call to onFPSLimitChanged, passing the value through unchanged.
 */
package com.caltania.cmod.runtime.display

class FPSLimitChangedFunction(
    private val listener: XServerDrawerActionListener,
) : Function1<Int, Unit> {
    override fun invoke(p1: Int) {
        listener.onFPSLimitChanged(p1)
    }
}
