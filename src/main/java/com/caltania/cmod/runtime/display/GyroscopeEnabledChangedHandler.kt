/*
 * Wraps an XServerDrawerActionListener as a (Boolean) -> Unit so each call forwards its flag to
 * onGyroscopeEnabledChanged.
 */
package com.caltania.cmod.runtime.display

/** Extracted function-reference adapter. */
internal class GyroscopeEnabledChangedHandler(
    private val receiver: com.caltania.cmod.runtime.display.XServerDrawerActionListener
) : Function1<Boolean, Unit> {
    override fun invoke(enabled: Boolean) {
        receiver.onGyroscopeEnabledChanged(enabled)
    }
}
