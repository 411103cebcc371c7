package com.caltania.cmod.feature.stores.steam

import androidx.compose.ui.graphics.Color

/**
 * Values are 0xAARRGGBB; the leading FF makes every color fully opaque.
 */
internal val BgDark = Color(0xFF18181D)
internal val CardDark = Color(0xFF1C1C2A)
internal val CardBorder = Color(0xFF2A2A3A)
private val IconBoxBg = Color(0xFF242434)
internal val Accent = Color(0xFF1A9FFF)
internal val TextPrimary = Color(0xFFF0F4FF)
internal val TextSecondary = Color(0xFF7A8FA8)
internal val DangerRed = Color(0xFFFF7A88)
