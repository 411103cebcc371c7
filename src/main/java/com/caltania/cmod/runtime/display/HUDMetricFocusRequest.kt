/*
 * Asks a FocusRequester for focus, and any exception the request throws is caught and discarded
 * instead of propagating.
 */
package com.caltania.cmod.runtime.display

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope

suspend fun CoroutineScope.requestHUDMetricFocus(focusRequester: FocusRequester) {
    runCatching { focusRequester.requestFocus() }
}
