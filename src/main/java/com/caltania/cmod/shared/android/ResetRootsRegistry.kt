/*
 * Resets the roots navigation registry only while the roots list is expanded. When the list is
 * collapsed, the call does nothing.
 */
package com.caltania.cmod.shared.android

import com.caltania.cmod.shared.ui.nav.PaneNavRegistry

internal fun resetRootsRegistry(rootsRegistry: PaneNavRegistry, rootsExpanded: androidx.compose.runtime.MutableState<Boolean>) {
    if (rootsExpanded.value) rootsRegistry.reset()
}
