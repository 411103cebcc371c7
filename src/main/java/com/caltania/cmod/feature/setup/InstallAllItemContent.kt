/*
 * Draws the right-aligned install-all pill as a lazy list item, styled from the wizard state
 * passed to the constructor. The controller flags are read from shared mutable states, so moving
 * the navigation redraws the highlight. Tapping is disabled once every recommended package is
 * installed. Otherwise a tap moves controller focus onto the pill and queues all recommended
 * installs through the activity.
 */
package com.caltania.cmod.feature.setup

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.caltania.cmod.R
import com.caltania.cmod.shared.ui.widget.chasingBorder

/**
 * Install-all action pill; chasing border while highlighted, nav highlight when controller nav is on it.
 */
internal class InstallAllItemContent(
    private val allRecommendedInstalled: Boolean,
    private val controllerDelegate: MutableState<Boolean>,
    private val regionDelegate: MutableIntState,
    private val navIdxDelegate: MutableIntState,
    private val highlightInstallAll: Boolean,
    private val glassSurfaceActive: Color,
    private val glassSurface: Color,
    private val completedTurquoise: Color,
    private val glassBorder: Color,
    private val turquoise: Color,
    private val activity: SetupWizardActivity,
) {
    /**
     * An extension on LazyItemScope, so it can only be called as a lazy list item; all of its
     * inputs come from the constructor fields.
     */
    @Composable
    fun LazyItemScope.Content() {
        // Enabled is the inverse of the installed flag, so an installed pill can't be tapped
        // again.
        val installAllEnabled = !allRecommendedInstalled
        // Controller focus is on the pill only when controller mode is on and nav sits at region
        // 1, index 0, which is the same position the click handler sets.
        val navHere =
            controllerDelegate.value &&
                regionDelegate.intValue == 1 &&
                navIdxDelegate.intValue == 0
        // The background and border share one shape with the chasing border's 8 dp radius, so
        // their corners line up.
        val installAllShape = RoundedCornerShape(8.dp)
        // The full-width wrapper with CenterEnd alignment pushes the pill to the row's right edge.
        Box(
            modifier = Modifier.fillMaxWidth(),
            contentAlignment = Alignment.CenterEnd,
        ) {
            // Modifier order matters here: background, border and the click target come before
            // padding, so they cover the padded area and the whole pill is tappable.
            Box(
                modifier =
                    Modifier
                        .background(
                            if (highlightInstallAll) {
                                glassSurfaceActive
                            } else {
                                glassSurface
                            },
                            installAllShape,
                        )
                        .then(
                            if (highlightInstallAll) {
                                // While highlighted, the animated chasing border replaces the
                                // static border instead of drawing on top of it.
                                Modifier.chasingBorder(
                                    active = true,
                                    cornerRadius = 8.dp,
                                    strokeWidth = 1.5.dp,
                                    durationMillis = 8200,
                                )
                            } else {
                                // The static border is completed turquoise once installed, and
                                // otherwise turquoise at 65% alpha.
                                Modifier.border(
                                    1.dp,
                                    when {
                                        allRecommendedInstalled -> completedTurquoise
                                        !installAllEnabled -> glassBorder
                                        else -> turquoise.copy(alpha = 0.65f)
                                    },
                                    installAllShape,
                                )
                            },
                        )
                        .navHighlight(navHere, 8.dp)
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null,
                            enabled = installAllEnabled,
                        ) {
                            // Moves nav to this pill before queueing, so after a tap the
                            // controller focus sits where navHere looks for it.
                            activity.setNav(1, 0)
                            activity.enqueueAllRecommended()
                        }
                        .padding(horizontal = 14.dp, vertical = 8.dp),
                contentAlignment = Alignment.Center,
            ) {
                // The label switches to the installed string once everything is installed.
                Text(
                    text =
                        stringResource(
                            if (allRecommendedInstalled) {
                                R.string.common_ui_installed
                            } else {
                                R.string.setup_wizard_install_all_recommended
                            },
                        ),
                    color =
                        when {
                            // Highlight takes precedence, so a highlighted pill keeps the light
                            // text even after installation completes.
                            highlightInstallAll -> Color(0xFFF0F4FF)
                            allRecommendedInstalled -> completedTurquoise
                            !installAllEnabled -> Color(0xFF4A5260)
                            else -> turquoise
                        },
                    fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = SetupWizardActivity.interFont,
                )
            }
        }
    }
}
