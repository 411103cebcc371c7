/*
 * Adapts a Boolean callback into a call to onDualSeriesBatteryChanged, passing the value through
 * unchanged.
 */
package com.caltania.cmod.runtime.display

class DualSeriesBatteryChangedFunction(
    private val listener: XServerDrawerActionListener,
) : Function1<Boolean, Unit> {
    override fun invoke(p1: Boolean) {
        listener.onDualSeriesBatteryChanged(p1)
    }
}
