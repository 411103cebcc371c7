/*
 * Wraps the fragment's exportSelectedGestureProfile call in a no-argument function object that
 * holds the fragment.
 */
package com.caltania.cmod.feature.settings

@Suppress("FunctionName", "ktlint:standard:function-naming")
internal class ExportSelectedGestureProfile(
    private val receiver: InputControlsFragment,
) : () -> Unit {
    override fun invoke() =
        receiver.exportSelectedGestureProfile()
}
