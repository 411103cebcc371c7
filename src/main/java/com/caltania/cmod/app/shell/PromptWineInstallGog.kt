/*
 * Defers the same context-only Wine-or-container prompt that PromptWineInstallEpic makes.
 */
package com.caltania.cmod.app.shell

import android.content.Context

import com.caltania.cmod.feature.setup.SetupWizardActivity

internal class PromptWineInstallGog(
    private val context: Context,
) : Runnable {
    override fun run() {
        SetupWizardActivity.promptToInstallWineOrCreateContainer(context)
    }
}
