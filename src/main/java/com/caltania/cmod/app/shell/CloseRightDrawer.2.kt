package com.caltania.cmod.app.shell

import androidx.compose.material3.DrawerState

/**
 * This suspends until the close animation ends, so it must run in a coroutine.
 */
internal suspend fun closeRightDrawer(rightDrawerState: DrawerState) {
    rightDrawerState.close()
}
