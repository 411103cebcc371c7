/*
 * Renders the required system-files install step as a WizardActionCard. The card has three states:
 * installed, installing with a percent status and a progress fraction, or an idle prompt. While an
 * install is running, the card is disabled. A tap moves controller focus to region 1, item 2 and
 * then starts installImageFs on the activity.
 */
package com.caltania.cmod.feature.setup

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.caltania.cmod.R

internal class PagePermissionsSystemCard(
    private val activity: SetupWizardActivity,
    private val controllerDelegate: MutableState<Boolean>,
    private val regionDelegate: MutableIntState,
    private val navIdxDelegate: MutableIntState,
) {
    @Composable
    operator fun invoke(mod: Modifier) {
        val installTitle = stringResource(R.string.setup_wizard_install_system_files)
        val installReqd = stringResource(R.string.common_ui_required)
        val installDone = activity.imageFsDone.value
        val installStatus =
            when {
                activity.imageFsDone.value -> stringResource(R.string.common_ui_installed)
                // The same progress integer drives this label and loadProgress below, so a value
                // of 42 shows "42%" here and 0.42 there.
                activity.imageFsInstalling.value -> "${activity.imageFsProgress.intValue}%"
                else -> stringResource(R.string.setup_wizard_install_system_files)
            }
        // Highlighted when the controller focus sits on this card (region 1, item 2)
        val installHighlighted =
            controllerDelegate.value &&
                regionDelegate.intValue == 1 &&
                navIdxDelegate.intValue == 2
        // Only a running install disables the card, so tapping can't start a second install
        // mid-way, though a done card stays clickable.
        val installIsClickable = !activity.imageFsInstalling.value
        val installProgress =
            if (activity.imageFsInstalling.value) {
                // The divisor is a float, so 42 gives 0.42; plain integer division would give 0
                // for every value under 100.
                activity.imageFsProgress.intValue / 100f
            } else {
                // A null value means no progress fraction is passed while the card is idle or
                // done.
                null
            }
        val installOnClick =
            remember(activity) {
                {
                    // Focus moves first so the highlight lands on this card (1, 2) before the
                    // install begins.
                    activity.setNav(1, 2)
                    activity.installImageFs()
                }
            }
        activity.WizardActionCard(
            mod = mod,
            title = installTitle,
            required = installReqd,
            isDone = installDone,
            status = installStatus,
            onClick = installOnClick,
            enabled = installIsClickable,
            loadProgress = installProgress,
            highlighted = installHighlighted,
        )
    }
}
