/*
 * Switches the wizard's content area by calling setContentLayout(0, 1).
 */
package com.caltania.cmod.feature.setup

internal suspend fun SetupWizardActivity.showContentPanelLayoutOne() {
    this@showContentPanelLayoutOne.setContentLayout(0, 1)
}
