/*
 * Adapts the fragment's saveSelectedGestureConfig into a function that takes a TouchGestureConfig
 * and forwards it to the fragment unchanged.
 */
package com.caltania.cmod.feature.settings

import com.caltania.cmod.runtime.input.ui.TouchGestureConfig

@Suppress("FunctionName", "ktlint:standard:function-naming")
internal class SaveSelectedGestureConfig(
    private val receiver: InputControlsFragment,
) : (TouchGestureConfig) -> Unit {
    override fun invoke(p1: TouchGestureConfig) =
        receiver.saveSelectedGestureConfig(p1)
}
