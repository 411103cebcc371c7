/*
 * Gets a container for a content profile from the activity and saves its id as the default arm64
 * or x86 container, depending on isArm64. On any exception it reports the message as a wizard
 * error and returns null instead of throwing.
 */
package com.caltania.cmod.feature.setup

import com.caltania.cmod.runtime.container.Container
import com.caltania.cmod.runtime.content.ContentProfile

internal class RuntimeContainerCardContainerLoader(
    private val activity: SetupWizardActivity,
    private val profile: ContentProfile,
    private val displayName: String,
    private val isArm64: Boolean,
) {
    suspend operator fun invoke(): Container? =
        try {
            // The default id is saved only after this returns, so a failure leaves the stored
            // default unchanged.
            val container = activity.ensureContainerForProfile(profile, displayName)
            if (isArm64) {
                SetupWizardActivity.saveDefaultArm64ContainerId(activity, container.id)
            } else {
                SetupWizardActivity.saveDefaultX86ContainerId(activity, container.id)
            }
            container
        } catch (e: Exception) {
            activity.updateWizardError("Container creation failed: ${e.message}")
            null
        }
}
