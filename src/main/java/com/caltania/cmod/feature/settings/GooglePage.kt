/*
 * Shows GoogleFragment, which comes from the sync.google package, as a settings navigation
 * destination by embedding it in Compose through AndroidFragment.
 */
package com.caltania.cmod.feature.settings

import android.os.Bundle
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.fragment.compose.AndroidFragment
import androidx.navigation.NavBackStackEntry
import com.caltania.cmod.feature.sync.google.GoogleFragment

@Composable
internal fun AnimatedContentScope.GooglePage(it: NavBackStackEntry) {
    // The fragment receives no arguments, and the empty onUpdate lambda makes no change to the
    // instance once it exists.
    AndroidFragment<GoogleFragment>(
        arguments = Bundle.EMPTY,
        onUpdate = {},
    )
}
