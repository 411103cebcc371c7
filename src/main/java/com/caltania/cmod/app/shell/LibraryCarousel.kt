package com.caltania.cmod.app.shell

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import coil.compose.AsyncImage
import com.caltania.cmod.R
import com.caltania.cmod.feature.stores.common.StoreArtworkCache
import com.caltania.cmod.feature.stores.epic.data.EpicGame
import com.caltania.cmod.feature.stores.gog.data.GOGGame
import com.caltania.cmod.feature.stores.steam.data.SteamApp
import com.caltania.cmod.runtime.container.Shortcut
import com.caltania.cmod.shared.android.DirectoryPickerDialog
import com.caltania.cmod.shared.ui.nav.PaneNavRegistry
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The library tab: installed games of every store and the custom games, newest played first, in
 * the chosen layout, with custom artwork from their launchers.
 */
@Composable
fun UnifiedActivity.LibraryCarousel(
    isLoggedIn: Boolean,
    appList: List<SteamApp>,
    epicAppsList: List<EpicGame>,
    gogAppsList: List<GOGGame>,
    layoutMode: LibraryLayoutMode,
    libraryRefreshKey: Int,
    shortcutRefreshKey: Int,
    playtimeRefreshKey: Int,
    iconToken: Int,
    searchQuery: String,
    isControllerConnected: Boolean,
) {
    val context = LocalContext.current
    val localLibraryRefreshKey = remember { mutableIntStateOf(0) }
    val shortcutsLoaded = remember { mutableStateOf(false) }
    val cachedShortcuts = remember { mutableStateOf<List<Shortcut>>(emptyList()) }
    val customApps = remember { mutableStateOf<List<SteamApp>>(emptyList()) }
    val installedApps = remember { mutableStateOf<List<SteamApp>>(emptyList()) }
    val gogByPseudoId = remember { mutableStateOf<Map<Int, GOGGame>>(emptyMap()) }
    val epicByPseudoId = remember { mutableStateOf<Map<Int, EpicGame>>(emptyMap()) }
    LaunchedEffect(libraryRefreshKey, shortcutRefreshKey, localLibraryRefreshKey.intValue) {
        refreshLibraryShortcuts(context, localLibraryRefreshKey, shortcutsLoaded, cachedShortcuts, customApps)
    }
    val mergedInstalledApps = remember { mutableStateOf<List<SteamApp>>(emptyList()) }
    val stableInstalledApps = remember { mutableStateOf<List<SteamApp>>(emptyList()) }
    val stableGogByPseudoId = remember { mutableStateOf<Map<Int, GOGGame>>(emptyMap()) }
    val stableEpicByPseudoId = remember { mutableStateOf<Map<Int, EpicGame>>(emptyMap()) }
    val libraryLoaded = remember { mutableStateOf(false) }
    val processedScanToken = remember { mutableStateOf<Any?>(null) }
    val pullRefreshing = remember { mutableStateOf(false) }
    // Every input of the scan: a change to any of them scans the installed library again, as does
    // the refresh key that closing a game's settings bumps (an uninstall changes what is installed).
    val scanInputToken = listOf(
        appList, epicAppsList, gogAppsList, customApps.value, playtimeRefreshKey, localLibraryRefreshKey.intValue,
    )
    LaunchedEffect(scanInputToken) {
        LibraryCarouselRescanLambda(
            appList, epicAppsList, gogAppsList, context, this@LibraryCarousel, customApps, scanInputToken,
            gogByPseudoId, epicByPseudoId, mergedInstalledApps, installedApps, stableInstalledApps,
            stableGogByPseudoId, stableEpicByPseudoId, libraryLoaded, processedScanToken, pullRefreshing,
        ).invoke()
    }

    val customArtworkPathByAppId = remember { mutableStateOf<Map<Int, String>>(emptyMap()) }
    val customGridArtworkPathByAppId = remember { mutableStateOf<Map<Int, String>>(emptyMap()) }
    val customCarouselArtworkPathByAppId = remember { mutableStateOf<Map<Int, String>>(emptyMap()) }
    val customListArtworkPathByAppId = remember { mutableStateOf<Map<Int, String>>(emptyMap()) }
    val customIconPathByAppId = remember { mutableStateOf<Map<Int, String>>(emptyMap()) }
    val stableMaps = List(5) { remember { mutableStateOf<Map<Int, String>>(emptyMap()) } }
    LaunchedEffect(installedApps.value, cachedShortcuts.value, iconToken) {
        refreshLibraryCarouselArtwork(
            installedApps, gogByPseudoId, cachedShortcuts, context,
            customArtworkPathByAppId, customGridArtworkPathByAppId, customCarouselArtworkPathByAppId,
            customListArtworkPathByAppId, customIconPathByAppId,
            stableMaps[0], stableMaps[1], stableMaps[2], stableMaps[3], stableMaps[4],
        )
    }

    val displayedApps = installedApps.value.filter {
        searchQuery.isBlank() || it.name.contains(searchQuery, ignoreCase = true)
    }
    val focusIndex = libraryFocusIndex
    LaunchedEffect(displayedApps, focusIndex.value) {
        updateSelectedApp(displayedApps, this@LibraryCarousel, focusIndex, gogByPseudoId.value)
    }
    val gridState = rememberLazyGridState()
    val carouselState = rememberLazyListState()
    val focusRequesters = remember(displayedApps.size) { List(displayedApps.size) { FocusRequester() } }
    LaunchedEffect(focusIndex.value, layoutMode) {
        scrollToFocusedItem(searchQuery, layoutMode, focusRequesters, gridState, focusIndex)
    }
    val artworkCacheRefreshKey = remember { mutableIntStateOf(0) }
    LaunchedEffect(
        installedApps.value,
        cachedShortcuts.value,
        customArtworkPathByAppId.value,
        customGridArtworkPathByAppId.value,
        customCarouselArtworkPathByAppId.value,
        customListArtworkPathByAppId.value,
    ) {
        refreshLibraryCarouselArtworkCache(
            installedApps.value, gogByPseudoId.value, epicByPseudoId.value, this@LibraryCarousel,
            customArtworkPathByAppId.value, customGridArtworkPathByAppId.value, customCarouselArtworkPathByAppId.value,
            customListArtworkPathByAppId.value, cachedShortcuts, context, artworkCacheRefreshKey,
        )
    }
    // Back from a game, its new last-played time moves it to the front.
    val scope = rememberCoroutineScope()
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        scope.launch { sortLibraryCarouselInstalledApps(mergedInstalledApps, installedApps, context) }
    }
    val immersiveShortcuts = remember { mutableStateOf<List<Shortcut>?>(null) }
    LaunchedEffect(libraryRefreshKey, shortcutRefreshKey) { refreshImmersiveShortcuts(context, immersiveShortcuts) }
    LaunchedEffect(displayedApps, focusIndex.value, immersiveShortcuts.value, artworkCacheRefreshKey.intValue) {
        LibraryCarouselHeroLambda(
            displayedApps,
            this@LibraryCarousel,
            gogByPseudoId.value,
            epicByPseudoId.value,
            this@LibraryCarousel,
            immersiveShortcuts,
            focusIndex,
            context,
        )()
    }
    val detailGogGame = remember { mutableStateOf<GOGGame?>(null) }
    val detailApp = remember { mutableStateOf<SteamApp?>(null) }
    // A game's settings button opens its settings (a GOG game's manager); closing them scans the library again.
    val settingsApp = remember { mutableStateOf<SteamApp?>(null) }
    val openSettingsForApp: (Int, SteamApp) -> Unit = { index, app ->
        focusIndex.value = index; settingsApp.value = app
    }
    settingsApp.value?.let { app ->
        val close: () -> Unit = { settingsApp.value = null; localLibraryRefreshKey.intValue++ }
        val gogGame = gogByPseudoId.value[app.id]
        if (gogGame != null) GOGGameManagerDialog(gogGame, close) else GameSettingsDialog(app, close)
    }
    // A touched card opens its game's detail; closing it clears the touched game.
    detailApp.value?.let { app ->
        LibraryGameDetail(app, detailGogGame.value) { detailApp.value = null; detailGogGame.value = null }
    }
    // The controller's X opens the focused game's detail.
    val heroApps = rememberUpdatedState(displayedApps)
    LaunchedEffect(Unit) {
        openHeroForFocusedSignal.collect(
            HeroDetailCollector(heroApps, focusIndex, gogByPseudoId, detailGogGame, detailApp),
        )
    }

    Box(Modifier.fillMaxSize()) {
        if (shortcutsLoaded.value && libraryLoaded.value && displayedApps.isEmpty()) {
            Text(
                text = stringResource(R.string.library_games_no_games_installed),
                color = TextSecondary,
                fontSize = 15.sp,
                modifier = Modifier.align(Alignment.Center).padding(24.dp),
            )
        } else {
            LibraryCarouselContent(
                layoutMode, displayedApps, gridState, carouselState, this@LibraryCarousel, this@LibraryCarousel,
                gogByPseudoId.value, epicByPseudoId.value, iconToken, isControllerConnected,
                customGridArtworkPathByAppId.value, customArtworkPathByAppId.value, customIconPathByAppId.value,
                openSettingsForApp, focusRequesters, artworkCacheRefreshKey, focusIndex, detailGogGame, detailApp,
                customCarouselArtworkPathByAppId.value, customListArtworkPathByAppId.value,
            ).invoke(this)
        }
    }
}

internal fun libraryGridItemContent(
    activity: UnifiedActivity,
    visibleGogByPseudoId: Map<Int, GOGGame>,
    visibleEpicByPseudoId: Map<Int, EpicGame>,
    iconRefreshKey: Int,
    isControllerConnected: Boolean,
    visibleCustomGridArtworkPathByAppId: Map<Int, String>,
    visibleCustomArtworkPathByAppId: Map<Int, String>,
    visibleCustomIconPathByAppId: Map<Int, String>,
    openSettingsForApp: (Int, SteamApp) -> Unit,
    focusRequesters: List<FocusRequester>,
    artworkCacheRefreshKey: MutableIntState,
    focusIndex: androidx.compose.runtime.State<Int>,
    detailGogGame: MutableState<GOGGame?>,
    detailApp: MutableState<SteamApp?>,
): @Composable (SteamApp, Int) -> Unit {
    val item = LibraryCarouselGridItem(
        activity, visibleGogByPseudoId, visibleEpicByPseudoId, iconRefreshKey, isControllerConnected,
        visibleCustomGridArtworkPathByAppId, visibleCustomArtworkPathByAppId, visibleCustomIconPathByAppId,
        openSettingsForApp, focusRequesters, artworkCacheRefreshKey, focusIndex, detailGogGame, detailApp,
    )
    // The grid sizes its cells itself, so the cell adds no height of its own.
    return { app, index -> item(app, index, Dp.Unspecified) }
}

internal fun libraryCarouselItemContent(
    activity: UnifiedActivity,
    visibleGogByPseudoId: Map<Int, GOGGame>,
    visibleEpicByPseudoId: Map<Int, EpicGame>,
    iconRefreshKey: Int,
    isControllerConnected: Boolean,
    visibleCustomCarouselArtworkPathByAppId: Map<Int, String>,
    visibleCustomArtworkPathByAppId: Map<Int, String>,
    visibleCustomIconPathByAppId: Map<Int, String>,
    openSettingsForApp: (Int, SteamApp) -> Unit,
    focusRequesters: List<FocusRequester>,
    artworkCacheRefreshKey: MutableIntState,
    detailGogGame: MutableState<GOGGame?>,
    detailApp: MutableState<SteamApp?>,
): @Composable (SteamApp, Int, Boolean, Dp, Dp) -> Unit {
    val item = LibraryCarouselCardItem(
        activity, visibleGogByPseudoId, visibleEpicByPseudoId, iconRefreshKey, isControllerConnected,
        visibleCustomCarouselArtworkPathByAppId, visibleCustomArtworkPathByAppId, visibleCustomIconPathByAppId,
        openSettingsForApp, focusRequesters, artworkCacheRefreshKey, detailGogGame, detailApp,
    )
    return { app, index, isSelected, width, height -> item(app, index, isSelected, width, height) }
}

/**
 * One library entry: its custom artwork, else the store's cached artwork, else its icon and
 * name; a settings button while selected. List rows are wide and short.
 */
@Composable
internal fun UnifiedActivity.GameCapsule(
    app: SteamApp,
    gogGame: GOGGame?,
    epicGame: EpicGame?,
    refreshKey: Int,
    artworkCacheRefreshKey: Int,
    isSelected: Boolean,
    isControllerConnected: Boolean,
    customArtworkPath: String?,
    customIconPath: String?,
    onClick: () -> Unit,
    onSettingsClick: () -> Unit,
    isCarouselCard: Boolean = false,
    fillMaxWidthForList: Boolean = false,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val model = remember(
        app.id,
        customArtworkPath,
        refreshKey,
        artworkCacheRefreshKey,
        isCarouselCard,
        fillMaxWidthForList,
    ) {
        customArtworkPath?.let { File(it) }
            ?: StoreArtworkCache.primaryRef(app, gogGame, epicGame, isCarouselCard, fillMaxWidthForList)
                ?.let { StoreArtworkCache.imageModel(context, it) }
    }
    val shape = RoundedCornerShape(14.dp)
    Box(
        modifier = modifier
            .then(
                if (fillMaxWidthForList) Modifier.fillMaxWidth().height(72.dp)
                else if (isCarouselCard) Modifier
                else Modifier.aspectRatio(460f / 215f),
            )
            .clip(shape)
            .background(CardDark)
            .border(if (isSelected) 2.dp else 1.dp, if (isSelected) Accent else CardBorder, shape)
            .clickable(onClick = onClick),
    ) {
        if (model != null) {
            AsyncImage(
                model = model,
                contentDescription = app.name,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize(),
            )
        } else if (customIconPath != null) {
            AsyncImage(
                model = File(customIconPath),
                contentDescription = app.name,
                modifier = Modifier.size(48.dp).align(Alignment.Center),
            )
        }
        Box(
            Modifier.fillMaxWidth().align(Alignment.BottomStart)
                .background(Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = 0.75f))))
                .padding(horizontal = 10.dp, vertical = 6.dp),
        ) {
            Text(
                app.name,
                color = TextPrimary,
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        if (isSelected) {
            Icon(
                imageVector = Icons.Outlined.Settings,
                contentDescription = "Settings",
                tint = TextPrimary,
                modifier = Modifier.align(Alignment.TopEnd).padding(6.dp).size(26.dp).clip(RoundedCornerShape(13.dp))
                    .background(Color.Black.copy(alpha = 0.5f)).clickable(onClick = onSettingsClick).padding(4.dp),
            )
            if (isControllerConnected) ControllerBadge("Y", Modifier.align(Alignment.TopStart).padding(6.dp))
        }
    }
}

/** Shows the add-custom-game dialog while [show] is set; an added game bumps [libraryRefreshKey]. */
@Composable
internal fun UnifiedActivity.AddCustomGameDialog(show: MutableState<Boolean>, libraryRefreshKey: MutableIntState) {
    if (!show.value) return
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val selectedExePath = remember { mutableStateOf<String?>(null) }
    val gameFolder = remember { mutableStateOf<String?>(null) }
    val gameName = remember { mutableStateOf("") }
    val isAdding = remember { mutableStateOf(false) }
    val registry = remember { PaneNavRegistry() }
    val onDismiss = { show.value = false }
    val addEnabled = !isAdding.value && selectedExePath.value != null && gameName.value.isNotBlank()
    val doAdd = {
        isAdding.value = true
        scope.launch(Dispatchers.IO) {
            addCustomGameAndDismiss(
                this@AddCustomGameDialog,
                context,
                gameName,
                selectedExePath,
                gameFolder,
                onDismiss,
                isAdding,
            )
            libraryRefreshKey.intValue++
        }
        Unit
    }
    val density = LocalDensity.current
    Dialog(onDismissRequest = onDismiss) {
        AddCustomGameDialogContent(
            density,
            registry,
            onDismiss,
            addEnabled,
            doAdd,
            this@AddCustomGameDialog,
            context,
            selectedExePath,
            gameFolder,
            gameName,
            isAdding,
        )
    }
}

/** The dialog's fields: the picked executable, the game name, and Cancel / Add. */
@Composable
internal fun AddCustomGameDialogBody(
    activity: UnifiedActivity,
    context: Context,
    selectedExePath: MutableState<String?>,
    gameFolder: MutableState<String?>,
    gameName: MutableState<String>,
    onDismiss: () -> Unit,
    addEnabled: Boolean,
    doAdd: () -> Unit,
    isAdding: MutableState<Boolean>,
) {
    val pick = AddCustomGameSelectExecutable(context, selectedExePath, gameFolder, gameName)
    Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(
            stringResource(R.string.library_games_add_custom_game),
            color = TextPrimary,
            fontSize = 17.sp,
            fontWeight = FontWeight.Bold,
        )
        Text(
            text = selectedExePath.value ?: stringResource(R.string.library_games_select_exe_provide_name),
            color = if (selectedExePath.value != null) TextPrimary else TextSecondary,
            fontSize = 13.sp,
            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(CardDark)
                .clickable {
                    DirectoryPickerDialog.show(
                        activity = activity,
                        initialPath = gameFolder.value
                            ?: android.os.Environment.getExternalStorageDirectory().absolutePath,
                        title = context.getString(R.string.library_games_add_custom_game),
                        selectFile = true,
                        driveRoots = activity.driveRoots(readOnly = true),
                        onSelected = pick,
                    )
                }
                .padding(12.dp),
        )
        Text(stringResource(R.string.library_games_game_name), color = TextSecondary, fontSize = 12.sp)
        BasicTextField(
            value = gameName.value,
            onValueChange = { gameName.value = it },
            singleLine = true,
            textStyle = TextStyle(color = TextPrimary, fontSize = 14.sp),
            cursorBrush = SolidColor(Accent),
            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(CardDark).padding(12.dp),
        )
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.common_ui_cancel), color = TextSecondary) }
            Spacer(Modifier.size(8.dp))
            TextButton(onClick = doAdd, enabled = addEnabled) { AddCustomGameButtonContent(isAdding) }
        }
    }
}
