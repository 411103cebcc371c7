/*
 * Shows the hub and clears isPoppingSettings once, when this destination first enters composition.
 */
package com.caltania.cmod.app.shell

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.navigation.NavBackStackEntry

@Composable
fun UnifiedActivity.UnifiedDestination(
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    LaunchedEffect(Unit) { isPoppingSettings = false }
    UnifiedHub()
}
