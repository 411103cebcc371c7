/*
 * Chooses what the add button shows from the shared isAdding flag: a small progress ring in the
 * accent colour while an add runs, otherwise the localized add label.
 */
package com.caltania.cmod.app.shell

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caltania.cmod.R

@Composable
fun RowScope.AddCustomGameButtonContent(isAdding: MutableState<Boolean>) {
    // Reading the MutableState here recomposes the button when addCustomGameAndDismiss sets the
    // flag back to false.
    if (isAdding.value) {
        // Indeterminate ring while the
        // game is being added.
        CircularProgressIndicator(
            modifier = Modifier.size(12.dp),
            color = Accent,
            strokeWidth = 2.dp,
        )
    } else {
        Text(text = stringResource(R.string.common_ui_add), fontSize = 12.sp, fontWeight = FontWeight.Medium)
    }
}
