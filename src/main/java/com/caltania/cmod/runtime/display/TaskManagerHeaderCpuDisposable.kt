package com.caltania.cmod.runtime.display

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

class TaskManagerHeaderCpuDisposable(
    private val onCpuExpandedChanged: (Boolean) -> Unit,
    private val cpuExpanded: MutableState<Boolean>,
) : DisposableEffectResult {
    // Collapses the CPU section when the header leaves composition while expanded.
    override fun dispose() {
        // Skips a redundant false when already collapsed. cpuExpanded itself is never written
        // here.
        if (cpuExpanded.value) {
            onCpuExpandedChanged(false)
        }
    }
}
