/*
 * Wraps the right drawer's state as a suspend function that closes that drawer whenever invoked.
 */
package com.caltania.cmod.app.shell

import androidx.compose.material3.DrawerState

import kotlinx.coroutines.CoroutineScope

internal class CloseRightDrawerAction(
    private val rightDrawerState: DrawerState,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        rightDrawerState.close()
    }
}
