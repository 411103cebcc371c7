/*
 * Renders the optional notifications step of the setup wizard's permissions page as a
 * WizardActionCard. The status and done state come from the activity's live values, and controller
 * focus comes from three shared Compose states. Tapping the card moves focus to this card and then
 * asks the activity to request notifications.
 */
package com.caltania.cmod.feature.setup

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.caltania.cmod.R

/**
 * The three delegates are only read here, so the highlight updates whenever whatever writes them
 * changes their values.
 */
internal class PagePermissionsNotifCard(
    private val activity: SetupWizardActivity,
    private val controllerDelegate: MutableState<Boolean>,
    private val regionDelegate: MutableIntState,
    private val navIdxDelegate: MutableIntState,
) {
    @Composable
    operator fun invoke(mod: Modifier) {
        val notifTitle = stringResource(R.string.common_ui_notifications)
        val notifRequired = stringResource(R.string.common_ui_optional)
        // The done flag comes from backgroundSessionEnabled rather than a separate notification
        // flag, so the card counts as done exactly when that value is true.
        val notifDone = activity.backgroundSessionEnabled.value
        val notifStatus =
            when {
                activity.backgroundSessionEnabled.value -> stringResource(R.string.setup_wizard_granted)
                // Denied only shows while backgroundSessionEnabled is false, so a true notifDenied
                // is hidden by Granted once the session is enabled.
                activity.notifDenied.value -> stringResource(R.string.setup_wizard_denied)
                else -> stringResource(R.string.setup_wizard_allow)
            }
        // Highlighted when the controller focus sits on this card (region 1, item 1)
        val notifHighlighted =
            controllerDelegate.value &&
                regionDelegate.intValue == 1 &&
                navIdxDelegate.intValue == 1
        // Keying remember on activity keeps one lambda across recompositions, so WizardActionCard
        // gets a stable onClick.
        val notifOnClick =
            remember(activity) {
                {
                    // Focus is set to region 1, item 1 before the request, so the highlight
                    // matches the card the user just tapped.
                    activity.setNav(1, 1)
                    activity.requestNotifications()
                }
            }
        activity.WizardActionCard(
            mod = mod,
            title = notifTitle,
            required = notifRequired,
            isDone = notifDone,
            status = notifStatus,
            onClick = notifOnClick,
            highlighted = notifHighlighted,
        )
    }
}
