/*
 * Adapts the fragment's confirmMultiChoiceDialog into a function that takes a set of ints and
 * forwards that set unchanged.
 */
package com.caltania.cmod.feature.settings

@Suppress("FunctionName", "ktlint:standard:function-naming")
internal class ConfirmMultiChoiceDialog(
    private val receiver: InputControlsFragment,
) : (Set<Int>) -> Unit {
    override fun invoke(p1: Set<Int>) =
        receiver.confirmMultiChoiceDialog(p1)
}
