/*
 * Draws one card of the library carousel by passing a SteamApp to the activity's GameCapsule with
 * isCarouselCard set. The GOG and Epic records, artwork path and icon path are looked up by app id
 * in maps fixed at construction. Unlike the grid cell, selection comes in as a parameter from the
 * caller and is not compared against a focus index. A click stores the app and its GOG record in
 * two MutableState holders owned by the caller, which is how the chosen game is handed on.
 * FocusRequesters are matched to cards by index.
 */
package com.caltania.cmod.app.shell

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.Dp
import com.caltania.cmod.feature.stores.epic.data.EpicGame
import com.caltania.cmod.feature.stores.gog.data.GOGGame
import com.caltania.cmod.feature.stores.steam.data.SteamApp

/**
 * Per-item `itemContent` block of the library carousel. Holds the `visible*`
 * map references and renders a carousel-mode `GameCapsule(...)` for each
 * item. Per-item variance is `(app, index, isSelected, cardWidth, cardHeight)`.
 */
internal class LibraryCarouselCardItem(
    private val activity: UnifiedActivity,
    private val visibleGogByPseudoId: Map<Int, GOGGame?>,
    private val visibleEpicByPseudoId: Map<Int, EpicGame?>,
    private val iconRefreshKey: Int,
    private val isControllerConnected: Boolean,
    private val visibleCustomCarouselArtworkPathByAppId: Map<Int, String?>,
    private val visibleCustomArtworkPathByAppId: Map<Int, String?>,
    private val visibleCustomIconPathByAppId: Map<Int, String?>,
    private val openSettingsForApp: (Int, SteamApp) -> Unit,
    private val focusRequesters: List<FocusRequester>,
    private val artworkCacheRefreshKey: MutableIntState,
    private val detailGogGame: MutableState<GOGGame?>,
    private val detailApp: MutableState<SteamApp?>,
) {
    /**
     * Reading artworkCacheRefreshKey.intValue here means that increasing the key recomposes the
     * card, so its artwork is fetched again.
     */
    @Composable
    operator fun invoke(app: SteamApp,
        index: Int,
        isSelected: Boolean,
        cardWidth: Dp,
        cardHeight: Dp) {
                        // Carousel-specific artwork comes first. A missing or null entry falls
                        // back to the general custom artwork path, then to null. The card fills
                        // whatever size its parent gives it rather than setting a height of its
                        // own.
                        activity.GameCapsule(
                            app = app,
                            gogGame = visibleGogByPseudoId[app.id],
                            epicGame = visibleEpicByPseudoId[app.id],
                            refreshKey = iconRefreshKey,
                            artworkCacheRefreshKey = artworkCacheRefreshKey.intValue,
                            isSelected = isSelected,
                            isControllerConnected = isControllerConnected,
                            customArtworkPath =
                                visibleCustomCarouselArtworkPathByAppId[app.id]
                                    ?: visibleCustomArtworkPathByAppId[app.id],
                            customIconPath = visibleCustomIconPathByAppId[app.id],
                            onClick = {
                                detailGogGame.value = visibleGogByPseudoId[app.id]
                                detailApp.value = app
                            },
                            onSettingsClick = { openSettingsForApp(index, app) },
                            isCarouselCard = true,
                            modifier =
                                Modifier.fillMaxSize()
                                    .then(
                                        if (index in focusRequesters.indices) {
                                            // Guards against a requester list that is shorter than
                                            // the item list. Indices outside it get no requester
                                            // instead of throwing.
                                            Modifier.focusRequester(focusRequesters[index])
                                        } else {
                                            // An empty Modifier leaves fillMaxSize as the only
                                            // change.
                                            Modifier
                                        },
                                    ),
                        )
                    }

}
