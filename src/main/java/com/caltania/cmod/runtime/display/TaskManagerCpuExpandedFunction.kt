/*
 * Forwards the task manager CPU expanded flag to the listener through a (Boolean) -> Unit
 * function.
 */
package com.caltania.cmod.runtime.display

internal class TaskManagerCpuExpandedFunction(
    private val listener: XServerDrawerActionListener,
) : (Boolean) -> Unit {
    override fun invoke(expanded: Boolean) {
        listener.onTaskManagerCpuExpandedChanged(expanded)
    }
}
