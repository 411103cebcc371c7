/*
 * Adapts the fragment's setOverlayOpacity into a function that takes an int and forwards it
 * unchanged.
 */
package com.caltania.cmod.feature.settings

@Suppress("FunctionName", "ktlint:standard:function-naming")
internal class SetOverlayOpacity(
    private val receiver: InputControlsFragment,
) : (Int) -> Unit {
    override fun invoke(p1: Int) =
        receiver.setOverlayOpacity(p1)
}
