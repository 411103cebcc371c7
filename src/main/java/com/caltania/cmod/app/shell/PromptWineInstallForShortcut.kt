/*
 * Defers the setup wizard's Wine-or-container prompt for a shortcut, passing along the Wine
 * version of that shortcut's container.
 */
package com.caltania.cmod.app.shell

import android.content.Context

import com.caltania.cmod.feature.setup.SetupWizardActivity
import com.caltania.cmod.runtime.container.Shortcut

internal class PromptWineInstallForShortcut(
    private val context: Context,
    private val shortcut: Shortcut,
) : Runnable {
    override fun run() {
        // The version is read through the shortcut when run executes, not when this task is built.
        SetupWizardActivity.promptToInstallWineOrCreateContainer(
            context,
            shortcut.container.wineVersion,
        )
    }
}
