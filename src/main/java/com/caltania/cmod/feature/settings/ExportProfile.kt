/*
 * Wraps the fragment's exportProfile call in a no-argument function object that holds the
 * fragment.
 */
package com.caltania.cmod.feature.settings

@Suppress("FunctionName", "ktlint:standard:function-naming")
internal class ExportProfile(
    private val receiver: InputControlsFragment,
) : () -> Unit {
    override fun invoke() =
        receiver.exportProfile()
}
