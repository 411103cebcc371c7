/*
 * Draws the library's displayed apps in one of three layouts picked by layoutMode: a four-by-two
 * grid, a carousel or a list. The class takes everything it needs through its constructor, and
 * invoke only reads those fields to build the chosen view. Selection is shared state: every layout
 * reads focusIndex for the highlighted item, while the carousel and list write the new position
 * back into activity.libraryFocusIndex. Clicking a list item sets detailApp and detailGogGame, and
 * each item rereads artworkCacheRefreshKey so that changing that key redraws its artwork. The
 * nullable activity is used only for focus write-back and stick scrolling, while outerActivity
 * renders the items.
 */
package com.caltania.cmod.app.shell

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester

import com.caltania.cmod.feature.stores.epic.data.EpicGame
import com.caltania.cmod.feature.stores.gog.data.GOGGame
import com.caltania.cmod.feature.stores.steam.data.SteamApp
import com.caltania.cmod.shared.ui.CarouselView
import com.caltania.cmod.shared.ui.FourByTwoGridView
import com.caltania.cmod.shared.ui.JoystickListScroll
import com.caltania.cmod.shared.ui.ListView

/**
 * Groups the values that each layout needs. Each layout uses its own custom artwork map (grid,
 * carousel or list), alongside the shared generic artwork and icon maps.
 */
internal class LibraryCarouselContent(
    private val layoutMode: LibraryLayoutMode,
    private val displayedApps: List<SteamApp>,
    private val gridState: LazyGridState,
    private val carouselState: LazyListState,
    private val activity: UnifiedActivity?,
    private val outerActivity: UnifiedActivity,
    private val visibleGogByPseudoId: Map<Int, GOGGame>,
    private val visibleEpicByPseudoId: Map<Int, EpicGame>,
    private val iconRefreshKey: Int,
    private val isControllerConnected: Boolean,
    private val visibleCustomGridArtworkPathByAppId: Map<Int, String>,
    private val visibleCustomArtworkPathByAppId: Map<Int, String>,
    private val visibleCustomIconPathByAppId: Map<Int, String>,
    private val openSettingsForApp: (Int, SteamApp) -> Unit,
    private val focusRequesters: List<FocusRequester>,
    private val artworkCacheRefreshKey: MutableIntState,
    private val focusIndex: State<Int>,
    private val detailGogGame: MutableState<GOGGame?>,
    private val detailApp: MutableState<SteamApp?>,
    private val visibleCustomCarouselArtworkPathByAppId: Map<Int, String>,
    private val visibleCustomListArtworkPathByAppId: Map<Int, String>,
) {
    /**
     * Draws the view for the current layoutMode. The boxScope parameter is not read.
     */
    @Composable
    operator fun invoke(boxScope: BoxScope) {
                 // Only one branch is composed at a time. Any state remembered inside a branch is
                 // dropped when layoutMode switches to another branch.
                 when (layoutMode) {
                     LibraryLayoutMode.GRID_4 -> {
                         // autoScrollToSelected is false, so a change of focus does not make the
                         // grid scroll on its own. Focus handling and click handling for the cells
                         // come from libraryGridItemContent, which receives focusIndex and the
                         // detail states.
                         FourByTwoGridView(
                             apps = displayedApps,
                             modifier = Modifier.tabScreenPadding(),
                             contentPadding = TabGridContentPadding,
                             gridState = gridState,
                             autoScrollToSelected = false,
                             itemKey = { it.id },
                             itemContent = libraryGridItemContent(
                                 activity = outerActivity,
                                 visibleGogByPseudoId = visibleGogByPseudoId,
                                 visibleEpicByPseudoId = visibleEpicByPseudoId,
                                 iconRefreshKey = iconRefreshKey,
                                 isControllerConnected = isControllerConnected,
                                 visibleCustomGridArtworkPathByAppId = visibleCustomGridArtworkPathByAppId,
                                 visibleCustomArtworkPathByAppId = visibleCustomArtworkPathByAppId,
                                 visibleCustomIconPathByAppId = visibleCustomIconPathByAppId,
                                 openSettingsForApp = openSettingsForApp,
                                 focusRequesters = focusRequesters,
                                 artworkCacheRefreshKey = artworkCacheRefreshKey,
                                 focusIndex = focusIndex,
                                 detailGogGame = detailGogGame,
                                 detailApp = detailApp,
                             ),
                         )
                     }

                     LibraryLayoutMode.CAROUSEL -> {
                         // The carousel's selection comes from focusIndex, and its centred item is
                         // reported back through onCenteredIndexChanged. Together these keep the
                         // carousel's centre and the library focus in sync in both directions.
                         CarouselView(
                             items = displayedApps,
                             modifier =
                                 Modifier.tabScreenPadding(
                                     top = TabCarouselTopPadding,
                                     bottom = TabCarouselBottomPadding,
                                 ),
                             listState = carouselState,
                             selectedIndex = focusIndex.value,
                             onCenteredIndexChanged = { centeredIndex ->
                                 if (activity != null && activity.libraryFocusIndex.value != centeredIndex) {
                                     // The write happens only when the centred index differs from
                                     // the stored focus, so reporting the same item again leaves
                                     // the shared state alone. When activity is null, centring
                                     // never changes the focus at all.
                                     activity.libraryFocusIndex.value = centeredIndex
                                 }
                             },
                             itemContent = libraryCarouselItemContent(
                                 activity = outerActivity,
                                 visibleGogByPseudoId = visibleGogByPseudoId,
                                 visibleEpicByPseudoId = visibleEpicByPseudoId,
                                 iconRefreshKey = iconRefreshKey,
                                 isControllerConnected = isControllerConnected,
                                 visibleCustomCarouselArtworkPathByAppId = visibleCustomCarouselArtworkPathByAppId,
                                 visibleCustomArtworkPathByAppId = visibleCustomArtworkPathByAppId,
                                 visibleCustomIconPathByAppId = visibleCustomIconPathByAppId,
                                 openSettingsForApp = openSettingsForApp,
                                 focusRequesters = focusRequesters,
                                 artworkCacheRefreshKey = artworkCacheRefreshKey,
                                 detailGogGame = detailGogGame,
                                 detailApp = detailApp,
                             ),
                         )
                     }

                     LibraryLayoutMode.LIST -> {
                         // This list state is remembered only while the LIST branch is composed.
                         // Switching to grid or carousel and back creates a new state, so the list
                         // starts again at the top.
                         val listViewState = rememberLazyListState()
                         // Picking an item writes its index to libraryFocusIndex, which flows back
                         // in as selectedIndex through focusIndex. If activity is null, the
                         // selection is not stored.
                         ListView(
                             apps = displayedApps,
                             modifier = Modifier.tabScreenPadding(),
                             listState = listViewState,
                             contentPadding = TabListContentPadding,
                             selectedIndex = focusIndex.value,
                             onSelectIndex = { newIdx ->
                                 activity?.libraryFocusIndex?.value = newIdx
                             },
                             itemKey = { it.id },
                             itemContent = { app, index, isSelected ->
                                 val gogGame = visibleGogByPseudoId[app.id]
                                 val epicGame = visibleEpicByPseudoId[app.id]
                                 val cacheKey = artworkCacheRefreshKey.intValue
                                 val customListPath =
                                     visibleCustomListArtworkPathByAppId[app.id]
                                         ?: visibleCustomArtworkPathByAppId[app.id]
                                 val customIconPath = visibleCustomIconPathByAppId[app.id]
                                 outerActivity.GameCapsule(
                                     app = app,
                                     gogGame = gogGame,
                                     epicGame = epicGame,
                                     refreshKey = iconRefreshKey,
                                     artworkCacheRefreshKey = cacheKey,
                                     isSelected = isSelected,
                                     isControllerConnected = isControllerConnected,
                                     customArtworkPath = customListPath,
                                     customIconPath = customIconPath,
                                     onClick = {
                                         detailGogGame.value = visibleGogByPseudoId[app.id]
                                         detailApp.value = app
                                     },
                                     onSettingsClick = { openSettingsForApp(index, app) },
                                     fillMaxWidthForList = true,
                                     modifier =
                                         if (index in focusRequesters.indices) {
                                             // A focus requester is attached only when the index
                                             // has a matching entry. For example, with 10
                                             // requesters and 12 apps, items 10 and 11 get a plain
                                             // Modifier and cannot be focused through
                                             // focusRequesters. In the lines above, the list
                                             // artwork falls back from the list-specific map to
                                             // the generic artwork map. For app id 7 with only a
                                             // generic path, that generic path is used; with
                                             // neither, customArtworkPath is null. Clicking an
                                             // item also sets detailGogGame from the pseudo-id
                                             // lookup, which gives null for an app with no GOG
                                             // entry.
                                             Modifier.focusRequester(focusRequesters[index])
                                         } else {
                                             // An unmodified Modifier leaves items that are out of
                                             // range without a focus requester.
                                             Modifier
                                         },
                                 )
                             },
                         )
                         // Shares listViewState with the ListView above, so the right stick
                         // scrolls the same list that is on screen. Of the three layouts, only the
                         // list branch sets up stick scrolling here. When activity is null,
                         // rightStickScrollState is passed as null.
                         JoystickListScroll(
                             listState = listViewState,
                             rightStickScrollState = activity?.rightStickScrollState,
                             speedMultiplier = 2.5f,
                             maxStepPx = 16f,
                             enabled = true,
                         )
                     }
                 }
    }
}
