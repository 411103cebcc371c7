/*
 * Overwrites the shared update status with the failure text after a check fails.
 */
package com.caltania.cmod.app.shell

import androidx.compose.runtime.MutableState

internal fun applyUpdateFailedStatus(
    updateStatusText: MutableState<String?>,
    updateFailedText: String,
) {
    updateStatusText.value = updateFailedText
}
