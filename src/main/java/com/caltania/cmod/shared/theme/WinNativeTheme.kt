/*
 * Defines the dark palette and a Material theme that applies it with one font family throughout.
 * WinNativeTheme takes a colour scheme (by default the dark scheme built from the palette) and
 * builds a Typography whose fifteen roles are the Material defaults with only the font family
 * swapped. It then wraps the content in MaterialTheme and overrides LocalTextStyle, so text that
 * uses no typography role also gets the font. The dialog files read the palette values directly,
 * not through the scheme.
 */
package com.caltania.cmod.shared.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import com.caltania.cmod.R

// The dark palette of the native-looking screens and dialogs; values are 0xAARRGGBB.
val winNativeBackground = Color(0xFF15171C)
/**
 * Surface is a step lighter than the background, the panel a step lighter again and the outline
 * lighter still, so nested cards and their borders read as layers.
 */
val winNativeSurface = Color(0xFF1E2129)
val winNativePanel = Color(0xFF272B35)
val winNativeOutline = Color(0xFF363B48)
val winNativeAccent = Color(0xFF3D9BFF)
/**
 * The scheme below uses primary text for onBackground and onSurface, and secondary text for
 * onSurfaceVariant.
 */
val winNativeTextPrimary = Color(0xFFF0F3F8)
val winNativeTextSecondary = Color(0xFF9AA3B2)

/** The UI font, res/font/inter. */
val winNativeFontFamily = FontFamily(Font(R.font.inter))

/** The colour scheme [WinNativeTheme] uses when the caller gives none. */
private val winNativeColorScheme: ColorScheme =
    darkColorScheme(
        primary = winNativeAccent,
        onPrimary = Color.White,
        background = winNativeBackground,
        onBackground = winNativeTextPrimary,
        surface = winNativeSurface,
        onSurface = winNativeTextPrimary,
        surfaceVariant = winNativePanel,
        onSurfaceVariant = winNativeTextSecondary,
        outline = winNativeOutline,
    )

/**
 * Material theme of the native-looking screens: the given colour scheme, and every text style,
 * including [LocalTextStyle], in [winNativeFontFamily].
 */
@Composable
fun WinNativeTheme(
    colorScheme: ColorScheme = winNativeColorScheme,
    content: @Composable () -> Unit,
) {
    // Typography() with no arguments holds Material's default sizes, weights and spacing; only
    // fontFamily is changed on each style, so every role keeps its metrics.
    val base = Typography()
    // Every role is listed because a role left out would take the constructor default, which is in
    // the default font rather than this one.
    val typography =
        Typography(
            displayLarge = base.displayLarge.copy(fontFamily = winNativeFontFamily),
            displayMedium = base.displayMedium.copy(fontFamily = winNativeFontFamily),
            displaySmall = base.displaySmall.copy(fontFamily = winNativeFontFamily),
            headlineLarge = base.headlineLarge.copy(fontFamily = winNativeFontFamily),
            headlineMedium = base.headlineMedium.copy(fontFamily = winNativeFontFamily),
            headlineSmall = base.headlineSmall.copy(fontFamily = winNativeFontFamily),
            titleLarge = base.titleLarge.copy(fontFamily = winNativeFontFamily),
            titleMedium = base.titleMedium.copy(fontFamily = winNativeFontFamily),
            titleSmall = base.titleSmall.copy(fontFamily = winNativeFontFamily),
            bodyLarge = base.bodyLarge.copy(fontFamily = winNativeFontFamily),
            bodyMedium = base.bodyMedium.copy(fontFamily = winNativeFontFamily),
            bodySmall = base.bodySmall.copy(fontFamily = winNativeFontFamily),
            labelLarge = base.labelLarge.copy(fontFamily = winNativeFontFamily),
            labelMedium = base.labelMedium.copy(fontFamily = winNativeFontFamily),
            labelSmall = base.labelSmall.copy(fontFamily = winNativeFontFamily),
        )
    // Only colours and typography are set; shapes stay at Material's defaults.
    MaterialTheme(colorScheme = colorScheme, typography = typography) {
        // The current style is merged rather than replaced, so whatever size and colour
        // MaterialTheme made current stay, and only the family changes for Text calls that pass no
        // style.
        CompositionLocalProvider(
            LocalTextStyle provides LocalTextStyle.current.merge(TextStyle(fontFamily = winNativeFontFamily)),
            content = content,
        )
    }
}
