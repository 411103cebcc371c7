/*
 * Lays out the body of a warning dialog about a custom download path: a bold title, a description
 * and a centered row with a cancel text button and a continue button. The column keeps no state of
 * its own. It only forwards taps to the two callbacks it receives, so the caller decides what
 * dismissing or going ahead does. All text comes from string resources, so wording changes belong
 * in the resource files and not here.
 */
package com.caltania.cmod.app.shell

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.caltania.cmod.R

@Composable
fun CustomPathWarningDialogColumn(onDismiss: () -> Unit, onProceed: () -> Unit) {
    // This 24dp padding sits inside whatever container hosts the column, such as the rounded
    // surface that wraps it, so it sets the gap between the card edge and the text.
    Column(
        modifier = Modifier.padding(24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            stringResource(R.string.stores_accounts_custom_download_path),
            color = TextPrimary,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleLarge,
        )
        Spacer(modifier = Modifier.height(16.dp))
        Text(
            stringResource(R.string.stores_accounts_custom_download_path_description),
            color = TextSecondary,
            style = MaterialTheme.typography.bodyMedium,
        )
        Spacer(modifier = Modifier.height(24.dp))
        // fillMaxWidth is what lets Arrangement.Center center the buttons. Without it the row
        // would shrink to its content and sit at the start, because the column uses
        // Alignment.Start.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top,
        ) {
            TextButton(onClick = onDismiss) {
                Text(stringResource(R.string.common_ui_cancel))
            }
            Spacer(modifier = Modifier.width(8.dp))
            Button(
                onClick = onProceed,
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Accent),
            ) {
                Text(stringResource(R.string.common_ui_continue))
            }
        }
    }
}
