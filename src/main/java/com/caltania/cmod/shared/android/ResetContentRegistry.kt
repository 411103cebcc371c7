/*
 * Resets the content navigation registry and clears footerZone. After this,
 * scrollActiveGridItemIntoView no longer returns early because of the footer flag.
 */
package com.caltania.cmod.shared.android

import com.caltania.cmod.shared.ui.nav.PaneNavRegistry

internal fun resetContentRegistry(contentRegistry: PaneNavRegistry, footerZone: androidx.compose.runtime.MutableState<Boolean>) {
    contentRegistry.reset()
    footerZone.value = false
}
