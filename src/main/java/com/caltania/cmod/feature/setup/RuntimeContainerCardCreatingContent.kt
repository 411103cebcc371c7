/*
 * Draws the label of the container card's create button inside a Row. While creating is true, it
 * shows a small turquoise spinner and a gap before the creating text. Otherwise it shows only the
 * create text.
 */
package com.caltania.cmod.feature.setup

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caltania.cmod.R

internal class RuntimeContainerCardCreatingContent(
    private val creating: Boolean,
    private val compact: Boolean,
    private val turquoise: Color,
) {
    @Composable
    operator fun RowScope.invoke() {
        if (creating) {
            // With compact true the spinner is 12dp, the gap 4dp and the text 9sp; otherwise 14dp,
            // 6dp and 10sp.
            CircularProgressIndicator(
                modifier = Modifier.size(if (compact) 12.dp else 14.dp),
                color = turquoise,
                strokeWidth = 2.dp,
            )
            Spacer(modifier = Modifier.width(if (compact) 4.dp else 6.dp))
        }
        // No color is passed, so the text takes the content color of its surroundings, while the
        // spinner is always turquoise.
        Text(
            text = stringResource(if (creating) R.string.setup_wizard_creating_container else R.string.setup_wizard_create_container),
            fontSize = if (compact) 9.sp else 10.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = SetupWizardActivity.interFont,
        )
    }
}
