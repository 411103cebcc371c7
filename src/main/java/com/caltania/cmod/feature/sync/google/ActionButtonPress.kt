package com.caltania.cmod.feature.sync.google

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState

/**
 * Handles a press on an action button, setting / clearing [isPressed]
 * around the release. No-op when the button is disabled.
 */
suspend fun PressGestureScope.handleActionButtonPress(
    enabled: Boolean,
    isPressed: MutableState<Boolean>,
) {
    if (!enabled) return
    isPressed.value = true
    // Returns on release or on gesture cancellation, so the pressed flag is cleared either way.
    tryAwaitRelease()
    isPressed.value = false
}
