/*
 * Wraps the fragment's duplicateSelectedGestureProfile call in a no-argument function object, so
 * the call can be passed around as a value.
 */
package com.caltania.cmod.feature.settings

@Suppress("FunctionName", "ktlint:standard:function-naming")
internal class DuplicateSelectedGestureProfile(
    private val receiver: InputControlsFragment,
) : () -> Unit {
    override fun invoke() =
        receiver.duplicateSelectedGestureProfile()
}
