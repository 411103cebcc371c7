/*
 * Closes the given drawer, suspending until its close animation has finished.
 */
package com.caltania.cmod.app.shell

import androidx.compose.material3.DrawerState

internal suspend fun closeRightDrawer(rightDrawerState: DrawerState) {
    rightDrawerState.close()
}
