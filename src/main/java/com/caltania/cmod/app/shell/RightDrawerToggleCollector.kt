package com.caltania.cmod.app.shell

import androidx.compose.material3.DrawerState

import kotlinx.coroutines.flow.FlowCollector

// Toggles the right drawer each time a value is emitted.
internal class RightDrawerToggleCollector(private val rightDrawerState: DrawerState) : FlowCollector<Unit> {
    /**
     * emit suspends while the drawer animates, so the flow waits before sending the next toggle.
     */
    override suspend fun emit(value: Unit) {
        if (rightDrawerState.isOpen) rightDrawerState.close() else rightDrawerState.open()
    }
}
