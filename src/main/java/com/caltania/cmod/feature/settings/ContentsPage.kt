/*
 * Displays ContentsFragment as a settings navigation destination by embedding the fragment in the
 * Compose tree through AndroidFragment.
 */
package com.caltania.cmod.feature.settings

import android.os.Bundle
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.fragment.compose.AndroidFragment
import androidx.navigation.NavBackStackEntry

@Composable
internal fun AnimatedContentScope.ContentsPage(it: NavBackStackEntry) {
    // Bundle.EMPTY hands the fragment no arguments, and the empty onUpdate applies nothing to the
    // fragment instance it creates.
    AndroidFragment<ContentsFragment>(
        arguments = Bundle.EMPTY,
        onUpdate = {},
    )
}
