package com.caltania.cmod.runtime.display

import androidx.compose.ui.input.pointer.PointerInputScope

/** Consumes every pointer change so input does not reach the layers underneath. */
object PointerAwaitHandler {
    suspend operator fun PointerInputScope.invoke() {
        awaitPointerEventScope {
            // Never exits on its own; the loop stops only when this pointer-input coroutine is
            // cancelled.
            while (true) {
                awaitPointerEvent().changes.forEach { it.consume() }
            }
        }
    }
}
