/*
 * Click callback for a component row: it moves controller nav, then queues that row's package spec
 * for install.
 */
package com.caltania.cmod.feature.setup

/**
 * Sets nav then enqueues one component install.
 */
internal class InstallComponentAction(
    private val activity: SetupWizardActivity,
    private val rowIndex: Int,
    private val navInstallButtonSlot: Int,
    private val spec: SetupWizardActivity.RemotePackageSpec,
) : () -> Unit {
    override fun invoke() {
        // For example, row 2 with slot 1 gives setNav(1, 3).
        activity.setNav(1, rowIndex + navInstallButtonSlot)
        activity.enqueueAdvancedComponent(spec)
    }
}
