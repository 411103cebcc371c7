/*
 * Displays DebugFragment as a settings navigation destination, with Compose hosting the fragment
 * through AndroidFragment.
 */
package com.caltania.cmod.feature.settings

import android.os.Bundle
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.fragment.compose.AndroidFragment
import androidx.navigation.NavBackStackEntry

@Composable
internal fun AnimatedContentScope.DebugPage(it: NavBackStackEntry) {
    // No arguments reach the fragment because the bundle is empty, and the no-op onUpdate leaves
    // the created instance untouched.
    AndroidFragment<DebugFragment>(
        arguments = Bundle.EMPTY,
        onUpdate = {},
    )
}
