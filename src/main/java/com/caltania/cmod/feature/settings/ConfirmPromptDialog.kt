/*
 * Adapts the fragment's confirmPromptDialog into a function that takes a string and forwards it
 * unchanged.
 */
package com.caltania.cmod.feature.settings

@Suppress("FunctionName", "ktlint:standard:function-naming")
internal class ConfirmPromptDialog(
    private val receiver: InputControlsFragment,
) : (String) -> Unit {
    override fun invoke(p1: String) =
        receiver.confirmPromptDialog(p1)
}
