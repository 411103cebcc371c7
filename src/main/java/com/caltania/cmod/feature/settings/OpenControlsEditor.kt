/*
 * Wraps the fragment's openControlsEditor call in a no-argument function object that holds the
 * fragment.
 */
package com.caltania.cmod.feature.settings

@Suppress("FunctionName", "ktlint:standard:function-naming")
internal class OpenControlsEditor(
    private val receiver: InputControlsFragment,
) : () -> Unit {
    override fun invoke() =
        receiver.openControlsEditor()
}
