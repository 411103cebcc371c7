/*
 * Shows the bold default-settings label inside a Row, using the same 9sp or 10sp sizing and font
 * as the creating-content label.
 */
package com.caltania.cmod.feature.setup

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.caltania.cmod.R

internal class RuntimeContainerCardDefaultSettingsContent(
    private val compact: Boolean,
) {
    @Composable
    operator fun RowScope.invoke() {
        Text(
            text = stringResource(R.string.setup_wizard_default_settings),
            fontSize = if (compact) 9.sp else 10.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = SetupWizardActivity.interFont,
        )
    }
}
