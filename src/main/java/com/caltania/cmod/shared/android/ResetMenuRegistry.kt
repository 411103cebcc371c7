/*
 * Resets the menu navigation registry only while a menu target is set. When menuTarget is null,
 * the call does nothing.
 */
package com.caltania.cmod.shared.android

import com.caltania.cmod.shared.ui.nav.PaneNavRegistry

import java.io.File

internal fun resetMenuRegistry(menuRegistry: PaneNavRegistry, menuTarget: androidx.compose.runtime.MutableState<File?>) {
    if (menuTarget.value != null) menuRegistry.reset()
}
