package com.caltania.cmod.runtime.display

class RightStickGyroChangedFunction(
    private val listener: XServerDrawerActionListener,
) : Function1<Boolean, Unit> {
    /**
     * Adapts a Boolean callback into a call to onRightStickGyroChanged, passing the value through
     * unchanged.
     */
    override fun invoke(p1: Boolean) {
        listener.onRightStickGyroChanged(p1)
    }
}
