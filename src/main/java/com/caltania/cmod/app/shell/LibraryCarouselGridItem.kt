/*
 * Draws one cell of the library grid by handing a SteamApp to the activity's GameCapsule, together
 * with extra data looked up by the app's id in maps fixed at construction: its GOG and Epic
 * records and any custom artwork or icon path. The cell counts as selected when its index equals
 * the shared focus index. A click writes the app and its GOG record into two MutableState holders
 * owned by the caller. Each cell is tied by index to one FocusRequester, so other code can move
 * focus to it.
 */
package com.caltania.cmod.app.shell

import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.Dp
import com.caltania.cmod.feature.stores.epic.data.EpicGame
import com.caltania.cmod.feature.stores.gog.data.GOGGame
import com.caltania.cmod.feature.stores.steam.data.SteamApp

/**
 * Per-item `itemContent` block of the library grid. Holds the `visible*`
 * map references and renders a `GameCapsule(...)` for each item. Per-item
 * variance is `(app, index, rowHeight)`.
 */
internal class LibraryCarouselGridItem(
    private val activity: UnifiedActivity,
    private val visibleGogByPseudoId: Map<Int, GOGGame?>,
    private val visibleEpicByPseudoId: Map<Int, EpicGame?>,
    private val iconRefreshKey: Int,
    private val isControllerConnected: Boolean,
    private val visibleCustomGridArtworkPathByAppId: Map<Int, String?>,
    private val visibleCustomArtworkPathByAppId: Map<Int, String?>,
    private val visibleCustomIconPathByAppId: Map<Int, String?>,
    private val openSettingsForApp: (Int, SteamApp) -> Unit,
    private val focusRequesters: List<FocusRequester>,
    private val artworkCacheRefreshKey: MutableIntState,
    private val focusIndex: State<Int>,
    private val detailGogGame: MutableState<GOGGame?>,
    private val detailApp: MutableState<SteamApp?>,
) {
    /**
     * Reading artworkCacheRefreshKey.intValue and focusIndex.value during composition means that a
     * change to either one recomposes this cell.
     */
    @Composable
    operator fun invoke(app: SteamApp,
        index: Int,
        rowHeight: Dp) {
                            // Grid-specific artwork takes priority. When the grid map has no entry
                            // or holds null for the id, the general custom artwork path is used,
                            // and if both are missing the value is null. The GOG record for
                            // onClick is read from the map at click time and is null for games
                            // that aren't from GOG.
                            activity.GameCapsule(
                                app = app,
                                gogGame = visibleGogByPseudoId[app.id],
                                epicGame = visibleEpicByPseudoId[app.id],
                                refreshKey = iconRefreshKey,
                                artworkCacheRefreshKey = artworkCacheRefreshKey.intValue,
                                isSelected = index == focusIndex.value,
                                isControllerConnected = isControllerConnected,
                                customArtworkPath =
                                    visibleCustomGridArtworkPathByAppId[app.id]
                                        ?: visibleCustomArtworkPathByAppId[app.id],
                                customIconPath = visibleCustomIconPathByAppId[app.id],
                                onClick = {
                                    detailGogGame.value = visibleGogByPseudoId[app.id]
                                    detailApp.value = app
                                },
                                onSettingsClick = { openSettingsForApp(index, app) },
                                modifier =
                                    Modifier.height(rowHeight)
                                        .then(
                                            if (index in focusRequesters.indices) {
                                                // Only indices that have a requester get one. With
                                                // 10 requesters, the item at index 12 gets no
                                                // focusRequester.
                                                Modifier.focusRequester(focusRequesters[index])
                                            } else {
                                                // The empty Modifier leaves the height-only chain as
                                                // it is for items that have no requester.
                                                Modifier
                                            },
                                        ),
                            )
                        }

}
