/*
 * Suspends until the given right-side drawer finishes animating open.
 */
package com.caltania.cmod.app.shell

import androidx.compose.material3.DrawerState

internal suspend fun openRightDrawer(rightDrawerState: DrawerState) = rightDrawerState.open()
