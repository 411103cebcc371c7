/*
 * Adapts the fragment's attachGyroPreview into a one-argument function that passes the given
 * InputControlsView straight through to the fragment.
 */
package com.caltania.cmod.feature.settings

import com.caltania.cmod.runtime.input.ui.InputControlsView

@Suppress("FunctionName", "ktlint:standard:function-naming")
internal class AttachGyroPreview(
    private val receiver: InputControlsFragment,
) : (InputControlsView) -> Unit {
    override fun invoke(p1: InputControlsView) =
        receiver.attachGyroPreview(p1)
}
