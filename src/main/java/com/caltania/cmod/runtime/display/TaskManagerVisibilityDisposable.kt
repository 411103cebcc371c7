/*
 * When its effect is disposed, tells the listener the task manager became invisible.
 */
package com.caltania.cmod.runtime.display

import androidx.compose.runtime.DisposableEffectResult

class TaskManagerVisibilityDisposable(
    private val listener: XServerDrawerActionListener,
) : DisposableEffectResult {
    override fun dispose() {
        listener.onTaskManagerVisibilityChanged(false)
    }
}
