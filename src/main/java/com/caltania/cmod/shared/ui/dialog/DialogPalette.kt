/*
 * Gives dialog code named colour roles that all point at the theme palette, so they follow any
 * change to it. Several roles share a value: Title and BodyStrong are both primary text,
 * BodySecondary and BodyMuted both secondary text, and both action backgrounds are the accent.
 */
package com.caltania.cmod.shared.ui.dialog

import androidx.compose.ui.graphics.Color
import com.caltania.cmod.shared.theme.winNativeAccent
import com.caltania.cmod.shared.theme.winNativeOutline
import com.caltania.cmod.shared.theme.winNativePanel
import com.caltania.cmod.shared.theme.winNativeSurface
import com.caltania.cmod.shared.theme.winNativeTextPrimary
import com.caltania.cmod.shared.theme.winNativeTextSecondary

/** The colours of the Material dialogs, taken from the native-looking palette. */
object DialogPalette {
    val Panel = winNativeSurface
    val PanelBg = winNativePanel
    val Title = winNativeTextPrimary
    val BodyStrong = winNativeTextPrimary
    val BodySecondary = winNativeTextSecondary
    val BodyMuted = winNativeTextSecondary
    val Divider = winNativeOutline
    val ActionPrimaryBg = winNativeAccent
    val ActionPrimaryFg = Color.White
    val ActionSecondaryBg = winNativeAccent
}
