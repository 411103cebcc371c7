package com.caltania.cmod.runtime.display

import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/** Consumes every pointer change so input does not reach the layers underneath. */
object PointerAwaitHandler : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitPointerEventScope {
            // Never exits on its own; the loop stops only when this pointer-input coroutine is
            // cancelled.
            while (true) {
                awaitPointerEvent().changes.forEach { it.consume() }
            }
        }
    }
}
