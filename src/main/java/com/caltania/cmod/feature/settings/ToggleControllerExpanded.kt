/*
 * Adapts the fragment's toggleControllerExpanded into a function that takes a string and forwards
 * it to the fragment unchanged.
 */
package com.caltania.cmod.feature.settings

@Suppress("FunctionName", "ktlint:standard:function-naming")
internal class ToggleControllerExpanded(
    private val receiver: InputControlsFragment,
) : (String) -> Unit {
    override fun invoke(p1: String) =
        receiver.toggleControllerExpanded(p1)
}
