/*
 * Draws a modal card with a title row, an optional message and body, and a bottom area. That area
 * shows the caller's footer, a progress row, or the Cancel and confirm buttons. The card joins
 * controller navigation: it takes the pane registry from the enclosing composition or remembers
 * its own, provides it inside the dialog window, and binds that window's keys to it through
 * DialogPaneNav. The buttons register with that registry themselves, so they can be moved between
 * and pressed. The only state held is whether confirm was pressed while a progress label was set.
 */
package com.caltania.cmod.shared.ui.dialog

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.caltania.cmod.R
import com.caltania.cmod.shared.theme.winNativeAccent
import com.caltania.cmod.shared.theme.winNativeOutline
import com.caltania.cmod.shared.theme.winNativeSurface
import com.caltania.cmod.shared.theme.winNativeTextPrimary
import com.caltania.cmod.shared.theme.winNativeTextSecondary
import com.caltania.cmod.shared.ui.nav.DialogPaneNav
import com.caltania.cmod.shared.ui.nav.LocalPaneNav
import com.caltania.cmod.shared.ui.nav.PaneNavRegistry

/**
 * A card in its own dialog window: [icon] and [title], then [message] and [content], then either
 * [footer] or the Cancel ([onDismiss]) and confirm ([onConfirm]) buttons, each shown only when its
 * callback is given. The confirm button shows [confirmIcon] and [confirmLabel] (OK by default) in
 * [confirmContentColor] on [confirmColor]. With a [progressLabel], confirming replaces the buttons
 * with a spinner and that label until the caller removes the popup. Back and outside taps call
 * [onDismiss]. The items register with the [LocalPaneNav] registry, or with one of the popup's own.
 */
@Composable
fun PopupDialog(
    title: String,
    modifier: Modifier = Modifier,
    message: String? = null,
    icon: ImageVector? = null,
    accentColor: Color = winNativeAccent,
    confirmIcon: ImageVector? = null,
    confirmLabel: String? = null,
    confirmColor: Color? = null,
    confirmContentColor: Color? = null,
    onConfirm: (() -> Unit)? = null,
    onDismiss: (() -> Unit)? = null,
    progressLabel: String? = null,
    content: (@Composable () -> Unit)? = null,
    footer: (@Composable () -> Unit)? = null,
) {
    // Reusing the outer registry puts the popup's buttons into the enclosing pane's navigation; a
    // fresh one is remembered only when none is provided.
    val registry = LocalPaneNav.current ?: remember { PaneNavRegistry() }
    // Only the confirm button sets this, and only when progressLabel is non-null; nothing here
    // clears it, so the spinner stays until the popup leaves the composition.
    var inProgress by remember { mutableStateOf(false) }
    // Outside taps and Back both arrive here; with a null onDismiss they do nothing and the dialog
    // stays open.
    Dialog(onDismissRequest = { onDismiss?.invoke() }) {
        // Needed at least when the registry was made here, since then nothing above provides it to
        // the buttons inside the dialog.
        CompositionLocalProvider(LocalPaneNav provides registry) {
            // It finds the dialog's window through LocalView, so it must sit inside Dialog; a
            // controller's B or Back then also reaches onDismiss. No onConfirm is passed, so Start
            // does nothing here.
            DialogPaneNav(registry = registry, onDismiss = { onDismiss?.invoke() })
            Surface(
                modifier = modifier,
                shape = RoundedCornerShape(16.dp),
                color = winNativeSurface,
                border = BorderStroke(1.dp, winNativeOutline),
            ) {
                Column(
                    modifier = Modifier.padding(20.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // The icon is tinted with accentColor, the same colour the spinner uses below.
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        if (icon != null) {
                            Icon(icon, contentDescription = null, tint = accentColor, modifier = Modifier.size(22.dp))
                            Spacer(Modifier.width(10.dp))
                        }
                        Text(title, color = winNativeTextPrimary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                    }
                    if (message != null) {
                        Text(message, color = winNativeTextSecondary, fontSize = 13.sp)
                    }
                    // The caller's content sits between the message and the bottom area and gets
                    // the same 12 dp spacing.
                    content?.invoke()
                    // The order matters: a footer always wins, even during progress; the button
                    // row shows only when neither earlier case applies and at least one callback
                    // exists. With no footer and no callbacks, the bottom area is empty.
                    when {
                        footer != null -> footer()
                        // Needs both the pressed flag and a label; a label alone still shows the
                        // buttons until confirm is pressed.
                        inProgress && progressLabel != null ->
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                CircularProgressIndicator(color = accentColor, strokeWidth = 2.dp, modifier = Modifier.size(18.dp))
                                Spacer(Modifier.width(10.dp))
                                Text(progressLabel, color = winNativeTextSecondary, fontSize = 13.sp)
                            }
                        onConfirm != null || onDismiss != null ->
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
                            ) {
                                // Cancel has a transparent fill with an outline, so the filled
                                // confirm button reads as the main action.
                                if (onDismiss != null) {
                                    WinNativeDialogButton(
                                        text = stringResource(R.string.common_ui_cancel),
                                        onClick = onDismiss,
                                        contentColor = winNativeTextPrimary,
                                        backgroundColor = Color.Transparent,
                                        borderColor = winNativeOutline,
                                    )
                                }
                                // isFirst makes confirm the item focused after a registry reset,
                                // so a controller starts on it.
                                if (onConfirm != null) {
                                    // Colour fallbacks: with neither colour given, white text on
                                    // an accent fill and border. With only confirmContentColor
                                    // red, red text on red at 15% alpha with a full red border.
                                    // With confirmColor alone, its fill and border carry white
                                    // text.
                                    WinNativeDialogButton(
                                        text = confirmLabel ?: stringResource(R.string.common_ui_ok),
                                        icon = confirmIcon,
                                        onClick = {
                                            if (progressLabel != null) inProgress = true
                                            onConfirm()
                                        },
                                        contentColor = confirmContentColor ?: Color.White,
                                        // A content colour alone tints a faint fill of its own.
                                        backgroundColor = confirmColor ?: confirmContentColor?.copy(alpha = 0.15f) ?: accentColor,
                                        borderColor = confirmColor ?: confirmContentColor ?: accentColor,
                                        isFirst = true,
                                    )
                                }
                            }
                    }
                }
            }
        }
    }
}
