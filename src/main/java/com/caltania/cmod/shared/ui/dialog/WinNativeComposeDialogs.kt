/*
 * Provides the shared dialog button and two dialog bodies, a text prompt and a shortcut's
 * statistics, each drawn on one private card. Each button registers with the pane registry through
 * paneNavItem and is also clickable, so a controller's A press and a touch run the same onClick.
 * These composables only draw the card and open no window of their own, so a caller places them
 * inside one.
 */
package com.caltania.cmod.shared.ui.dialog

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caltania.cmod.R
import com.caltania.cmod.shared.theme.winNativeAccent
import com.caltania.cmod.shared.theme.winNativeOutline
import com.caltania.cmod.shared.theme.winNativeSurface
import com.caltania.cmod.shared.theme.winNativeTextPrimary
import com.caltania.cmod.shared.theme.winNativeTextSecondary
import com.caltania.cmod.shared.ui.nav.paneNavItem

/** A rounded dialog button in [contentColor] on [backgroundColor] with a [borderColor] outline. */
@Composable
fun WinNativeDialogButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    contentColor: Color = winNativeTextPrimary,
    backgroundColor: Color = winNativeAccent.copy(alpha = 0.12f),
    borderColor: Color = winNativeOutline,
    icon: ImageVector? = null,
    isFirst: Boolean = false,
) {
    // The same shape both clips the fill and draws the border, and the same 10 dp is passed to
    // paneNavItem, so the controller outline follows the button's corners.
    val shape = RoundedCornerShape(10.dp)
    // The clip comes before the background and border, so both stay within the rounded shape.
    // Padding comes last, so the click area and the highlight outline cover the whole button,
    // padding included.
    Row(
        modifier = modifier
            .heightIn(min = 38.dp)
            .clip(shape)
            .background(backgroundColor)
            .border(1.dp, borderColor, shape)
            .paneNavItem(cornerRadius = 10.dp, onClick = onClick, isButton = true, isFirst = isFirst)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center,
    ) {
        // The icon is tinted like the text and sits 6 dp before it.
        if (icon != null) {
            Icon(icon, contentDescription = null, tint = contentColor, modifier = Modifier.size(16.dp))
            Spacer(Modifier.width(6.dp))
        }
        Text(text, color = contentColor, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    }
}

/** The card every dialog here draws: [title] over [content]. */
@Composable
private fun WinNativeDialogCard(title: String, content: @Composable () -> Unit) {
    // The width stays between 280 and 400 dp whatever the content, so a short title does not
    // shrink the card and long text wraps.
    Surface(
        modifier = Modifier.widthIn(min = 280.dp, max = 400.dp),
        shape = RoundedCornerShape(16.dp),
        color = winNativeSurface,
        border = BorderStroke(1.dp, winNativeOutline),
    ) {
        Column(modifier = Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            Text(title, color = winNativeTextPrimary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            content()
        }
    }
}

/** A text field preset to [defaultText], with Cancel ([onDismiss]) and OK ([onConfirm] with the text). */
@Composable
fun WinNativePromptDialog(
    title: String,
    defaultText: String,
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit,
) {
    // Remembered without a key, so a later change to defaultText does not overwrite what the user
    // typed while this stays composed.
    var text by remember { mutableStateOf(defaultText) }
    WinNativeDialogCard(title) {
        OutlinedTextField(
            value = text,
            onValueChange = { text = it },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = winNativeTextPrimary,
                unfocusedTextColor = winNativeTextPrimary,
                focusedBorderColor = winNativeAccent,
                unfocusedBorderColor = winNativeOutline,
                cursorColor = winNativeAccent,
            ),
        )
        // Cancel is on the left and OK on the right, both aligned to the end; only OK has isFirst,
        // so controller focus starts on it.
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End)) {
            // Cancel keeps the default text and outline colours on a transparent fill.
            WinNativeDialogButton(
                text = stringResource(R.string.common_ui_cancel),
                onClick = onDismiss,
                backgroundColor = Color.Transparent,
            )
            // The text state is read when the button is clicked, so OK passes the current edit
            // rather than defaultText.
            WinNativeDialogButton(
                text = stringResource(R.string.common_ui_ok),
                onClick = { onConfirm(text) },
                contentColor = Color.White,
                backgroundColor = winNativeAccent,
                borderColor = winNativeAccent,
                isFirst = true,
            )
        }
    }
}

/** A shortcut's play count and playtime, with Reset ([onReset]) and Close ([onDismiss]). */
@Composable
fun WinNativeShortcutPropertiesDialog(
    title: String,
    playCountText: String,
    playtimeText: String,
    onDismiss: () -> Unit,
    onReset: () -> Unit,
) {
    WinNativeDialogCard(title) {
        // The two rows take their labels from string resources; the values arrive already
        // formatted by the caller.
        PropertyRow(stringResource(R.string.library_games_times_played_label), playCountText)
        PropertyRow(stringResource(R.string.library_games_playtime_label), playtimeText)
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End)) {
            // Reset has its own red tone: the text at full strength, the fill at 12% and the
            // border at 40% alpha of the same colour. Close has isFirst, so a controller's first A
            // press closes rather than resets.
            WinNativeDialogButton(
                text = stringResource(R.string.shortcuts_properties_reset),
                onClick = onReset,
                contentColor = Color(0xFFFF7A88),
                backgroundColor = Color(0xFFFF7A88).copy(alpha = 0.12f),
                borderColor = Color(0xFFFF7A88).copy(alpha = 0.4f),
            )
            WinNativeDialogButton(
                text = stringResource(R.string.common_ui_close),
                onClick = onDismiss,
                isFirst = true,
            )
        }
    }
}

/**
 * The label takes the spare width and the value sits at the right edge; with weight, a long label
 * wraps rather than pushing the value out.
 */
@Composable
private fun PropertyRow(label: String, value: String) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = winNativeTextSecondary, fontSize = 13.sp, modifier = Modifier.weight(1f))
        Text(value, color = winNativeTextPrimary, fontSize = 13.sp, fontWeight = FontWeight.Medium)
    }
}
