package com.caltania.cmod.app.shell

import androidx.compose.runtime.DisposableEffectResult

/**
 * Reference equality (===) leaves a callback and grid state registered later by another tab
 * untouched.
 */
class EpicStoreTabOnDispose(
    private val activity: UnifiedActivity?,
    private val clickCallback: ((Any) -> Unit)?,
) : DisposableEffectResult {
        override fun dispose() {
            // Only clear the shared state if this tab's callback is still the registered one
            if (activity?.storeItemClickCallback === clickCallback) {
                activity?.storeItemClickCallback = null
                activity?.storeGridState = null
            }
        }
}
