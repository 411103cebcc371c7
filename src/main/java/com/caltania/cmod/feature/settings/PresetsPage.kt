/*
 * Embeds PresetsFragment in the Compose tree through AndroidFragment so that it serves as a
 * settings navigation destination.
 */
package com.caltania.cmod.feature.settings

import android.os.Bundle
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.fragment.compose.AndroidFragment
import androidx.navigation.NavBackStackEntry

@Composable
internal fun AnimatedContentScope.PresetsPage(it: NavBackStackEntry) {
    // Passing Bundle.EMPTY gives the fragment no arguments, and the empty onUpdate does nothing
    // with the created instance.
    AndroidFragment<PresetsFragment>(
        arguments = Bundle.EMPTY,
        onUpdate = {},
    )
}
