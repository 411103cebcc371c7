/*
 * Wraps the fragment's downloadProfileList call in a no-argument function object that holds the
 * fragment.
 */
package com.caltania.cmod.feature.settings

@Suppress("FunctionName", "ktlint:standard:function-naming")
internal class DownloadProfileList(
    private val receiver: InputControlsFragment,
) : () -> Unit {
    override fun invoke() =
        receiver.downloadProfileList()
}
