/*
 * Builds a new ContainerManager for the context and returns the shortcuts it loads.
 */
package com.caltania.cmod.app.shell

import android.content.Context
import com.caltania.cmod.runtime.container.ContainerManager
import com.caltania.cmod.runtime.container.Shortcut

internal fun loadContainerShortcuts(context: Context): ArrayList<Shortcut> = ContainerManager(context).loadShortcuts()
