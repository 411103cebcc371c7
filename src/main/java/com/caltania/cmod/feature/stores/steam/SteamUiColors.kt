package com.caltania.cmod.feature.stores.steam

import androidx.compose.ui.graphics.Color

/** Colours of the friends drawer, the chat dialogs, the chat heads and the Workshop list, beside the sign-in screen's. */
internal val WsBg = Color(0xFF14141A)
internal val SurfaceDark = Color(0xFF1F1F2B)
internal val AccentGlow = Color(0xFF66C0FF)
internal val TextMuted = Color(0xFF5A6A80)
internal val StatusOnline = Color(0xFF57CBDE)
internal val StatusAway = Color(0xFFE0B040)
internal val StatusOffline = Color(0xFF6B7280)
