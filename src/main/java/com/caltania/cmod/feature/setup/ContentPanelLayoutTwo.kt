/*
 * Calls setContentLayout with the same arguments, 0 and 1, as layout one.
 */
package com.caltania.cmod.feature.setup

internal suspend fun SetupWizardActivity.showContentPanelLayoutTwo() {
    this@showContentPanelLayoutTwo.setContentLayout(0, 1)
}
