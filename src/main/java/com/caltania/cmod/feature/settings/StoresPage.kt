/*
 * Hosts StoresFragment inside the composition through AndroidFragment so that it can act as a
 * settings navigation destination.
 */
package com.caltania.cmod.feature.settings

import android.os.Bundle
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.fragment.compose.AndroidFragment
import androidx.navigation.NavBackStackEntry

@Composable
internal fun AnimatedContentScope.StoresPage(it: NavBackStackEntry) {
    // Because the arguments bundle is empty, the fragment starts with nothing supplied, and the
    // no-op onUpdate never touches it.
    AndroidFragment<StoresFragment>(
        arguments = Bundle.EMPTY,
        onUpdate = {},
    )
}
