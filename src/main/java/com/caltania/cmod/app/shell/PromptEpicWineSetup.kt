/*
 * Asks the setup wizard to offer installing Wine or creating a container, using the given
 * container's Wine version.
 */
package com.caltania.cmod.app.shell

import android.content.Context

import com.caltania.cmod.feature.setup.SetupWizardActivity
import com.caltania.cmod.runtime.container.Container

private fun promptEpicWineSetup(
    context: Context,
    launchContainer: Container,
) {
    SetupWizardActivity.promptToInstallWineOrCreateContainer(context, launchContainer.wineVersion)
}
