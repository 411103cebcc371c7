package com.caltania.cmod.feature.setup

import androidx.compose.runtime.MutableState
import com.caltania.cmod.runtime.container.Container

// Runs the card's action once per new activation request: creates a container
// if none exists yet, otherwise opens its settings.
internal class RuntimeContainerCardEffect(
    private val activate: Int,
    private val lastActivate: MutableState<Int>,
    private val highlighted: Boolean,
    private val createContainer: () -> Unit,
    private val openSettings: () -> Unit,
    private val existingContainerDelegate: MutableState<Container?>,
) {
    suspend operator fun invoke() {
        // The new value is recorded before the highlight check. A request that arrives while
        // another card is focused is used up and does not fire later when focus moves here.
        if (activate != lastActivate.value) {
            lastActivate.value = activate
            if (highlighted) {
                if (existingContainerDelegate.value == null) {
                    createContainer()
                } else {
                    openSettings()
                }
            }
        }
    }
}
