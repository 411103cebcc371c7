/*
 * Shows the Steam achievements screen for one app and closes it by clearing the caller's
 * showAchievements flag.
 */
package com.caltania.cmod.app.shell

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.caltania.cmod.feature.stores.steam.achievements.SteamAchievementsScreen
import com.caltania.cmod.feature.stores.steam.data.SteamApp

@Composable
internal fun AchievementsContent(
    app: SteamApp,
    showAchievements: MutableState<Boolean>,
) {
    val appId = app.id
    val gameName = app.name
    // Keyed on the state holder, so recompositions reuse the same back lambda unless a different
    // MutableState is passed.
    val onBack = remember(showAchievements) { { showAchievements.value = false } }
    SteamAchievementsScreen(
        appId,
        gameName,
        onBack,
    )
}
