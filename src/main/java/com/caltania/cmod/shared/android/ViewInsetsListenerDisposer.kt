/*
 * Returned from a DisposableEffect. When the effect leaves composition or restarts, it removes the
 * view's window-insets listener by setting it to null.
 */
package com.caltania.cmod.shared.android

import android.view.View

import androidx.compose.runtime.DisposableEffectResult

class ViewInsetsListenerDisposer(private val view: View) : DisposableEffectResult {
    override fun dispose() {
        view.setOnApplyWindowInsetsListener(null)
    }
}
