/*
 * Clears the given pane navigation registry by calling its reset method.
 */
package com.caltania.cmod.app.shell

import com.caltania.cmod.shared.ui.nav.PaneNavRegistry

fun resetPaneRegistry(registry: PaneNavRegistry) = registry.reset()
