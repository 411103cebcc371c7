/*
 * Saves a controls profile on the calling thread, then has the fragment publish its UI state from
 * a coroutine on the main dispatcher.
 */
package com.caltania.cmod.feature.settings

import com.caltania.cmod.runtime.input.controls.ControlsProfile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

private fun CoroutineScope.saveProfileAndPublish(
    profile: ControlsProfile,
    fragment: InputControlsFragment,
) {
    profile.save()
    // The launch is queued only after save() returns, inside the receiving scope.
    launch(Dispatchers.Main) { fragment.publishUiState() }
}
