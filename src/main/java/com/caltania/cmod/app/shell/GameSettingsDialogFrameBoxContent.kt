/*
 * Draws the framed card of a settings dialog inside a constrained box: a rounded dark surface
 * sized from the box's maxWidth and maxHeight, holding a header row with the title and a dismiss
 * button, followed by the caller's content column. It must be called inside BoxWithConstraints,
 * because both size limits read that scope's constraints.
 */
package com.caltania.cmod.app.shell

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable fun BoxWithConstraintsScope.GameSettingsDialogFrameBoxContent(
    wide: Boolean,
    title: String,
    onDismissRequest: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Wide frames grow with the box up to 560dp and keep 16dp free on each side. For example, a
    // 400dp-wide box gives a max of 368dp, and a 700dp box gives 668dp, which is cut to 560dp.
    // Narrow frames stay between 200dp and 280dp whatever the box size.
    val surfaceWidth = if (wide) {
        Modifier.widthIn(min = 320.dp, max = (maxWidth - 32.dp).coerceAtMost(560.dp))
    } else {
        Modifier.widthIn(min = 200.dp, max = 280.dp)
    }
    // Leave room around the dialog, but never cap its height below 320dp.
    val availableH = maxHeight - 48.dp
    // With a 300dp-tall box, availableH is 252dp and the cap rises to 320dp; with an 800dp box it
    // stays at 752dp.
    Surface(
        modifier = surfaceWidth
            .heightIn(max = availableH.coerceAtLeast(320.dp)),
        shape = RoundedCornerShape(14.dp),
        color = CardDark,
        tonalElevation = 8.dp,
        border = BorderStroke(1.dp, CardBorder),
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The weight takes all the width the button leaves, so the button sits at the
                // row's end.
                Text(
                    title,
                    color = TextWhite,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = OpenSans,
                    modifier = Modifier.weight(1f),
                )
                // A 28dp transparent tap target that calls onDismissRequest.
                Surface(
                    Modifier
                        .size(28.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .clickableNoFocus { onDismissRequest() },
                    color = Color.Transparent,
                ) {
                    Box(contentAlignment = Alignment.Center) {
                        Text("\u2715", color = TextDim, fontSize = 14.sp)
                    }
                }
            }
            // Caller content is laid out below the header row, with the column's 12dp spacing and
            // the 16dp padding around it.
            content()
        }
    }
}
