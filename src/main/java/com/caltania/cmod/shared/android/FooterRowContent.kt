/*
 * Lays out the picker footer as one full-width row of title and subtitle text, a root selector,
 * and the action slot, spaced 10dp apart. The text takes all leftover width through weight(1f),
 * and the other two keep their own widths.
 */
package com.caltania.cmod.shared.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class FooterRowContent(
    private val footerTitle: String,
    private val footerSubtitle: String,
    private val rootSelector: @Composable (Modifier) -> Unit,
    private val footerActions: @Composable () -> Unit,
) {
    @Composable
    fun Content() {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            DirectoryPickerDialog.FooterInfo(footerTitle, footerSubtitle, Modifier.weight(1f))
            // The width clamp works only if rootSelector applies the modifier it is given.
            rootSelector(Modifier.widthIn(min = 158.dp, max = 182.dp))
            footerActions()
        }
    }
}
