/*
 * Wraps the warning column in a rounded CardDark surface with 16dp of outer padding and passes
 * both callbacks through unchanged, so the same cancel and continue handlers reach the buttons
 * inside.
 */
package com.caltania.cmod.app.shell

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun CustomPathWarningDialogSurface(onDismiss: () -> Unit, onProceed: () -> Unit) {
    Surface(
        modifier = Modifier.padding(16.dp),
        shape = RoundedCornerShape(16.dp),
        color = CardDark,
    ) {
        CustomPathWarningDialogColumn(onDismiss, onProceed)
    }
}
