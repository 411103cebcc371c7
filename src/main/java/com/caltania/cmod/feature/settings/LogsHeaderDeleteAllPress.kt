/*
 * Sets the flag while the pointer is down and clears it once released or cancelled.
 */
package com.caltania.cmod.feature.settings

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState

private suspend fun PressGestureScope.detectLogsHeaderDeleteAllPress(
    pressed: MutableState<Boolean>,
) {
    pressed.value = true
    tryAwaitRelease()
    pressed.value = false
}
