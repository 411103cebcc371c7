/*
 * Wraps the fragment's showProfilePicker call in a no-argument function object that holds the
 * fragment.
 */
package com.caltania.cmod.feature.settings

@Suppress("FunctionName", "ktlint:standard:function-naming")
internal class ShowProfilePicker(
    private val receiver: InputControlsFragment,
) : () -> Unit {
    override fun invoke() =
        receiver.showProfilePicker()
}
