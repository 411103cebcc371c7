/*
 * Defers the setup wizard prompt to install Wine or create a container, passing only the context.
 */
package com.caltania.cmod.app.shell

import android.content.Context

import com.caltania.cmod.feature.setup.SetupWizardActivity

internal class PromptWineInstallEpic(
    private val context: Context,
) : Runnable {
    override fun run() {
        SetupWizardActivity.promptToInstallWineOrCreateContainer(context)
    }
}
