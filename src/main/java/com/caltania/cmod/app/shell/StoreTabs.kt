/*
 * Draws the Steam, Epic and GOG store tabs of the launcher hub on one shared grid. While signed
 * out, each tab shows a sign-in prompt. Otherwise it loads per-game install flags in a
 * LaunchedEffect keyed on its game list, then hands its games to StoreTabGrid with a title getter
 * and an open action, and draws each cell as a capsule card. StoreTabGrid filters by the search
 * text and registers its click callback and grid state on the activity, so controller input can
 * open the focused game and scroll to it; it also writes the focused index back into
 * storeFocusIndex. Choosing a game sets a remembered selection, which keeps that store's manager
 * dialog on screen until it is dismissed.
 */
package com.caltania.cmod.app.shell

import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.caltania.cmod.R
import com.caltania.cmod.feature.stores.common.StoreArtworkCache
import com.caltania.cmod.feature.stores.epic.data.EpicGame
import com.caltania.cmod.feature.stores.gog.data.GOGGame
import com.caltania.cmod.feature.stores.steam.SteamLoginActivity
import com.caltania.cmod.feature.stores.steam.data.SteamApp

/** The Steam tab: the account's games, each opening its manager dialog; signed out, the sign-in page. */
@Composable
fun UnifiedActivity.SteamStoreTab(
    isLoggedIn: Boolean,
    apps: List<SteamApp>,
    searchQuery: String,
    layout: LibraryLayoutMode,
) {
    val context = LocalContext.current
    // Returning the prompt's Unit result ends the tab early, so none of the state below is created
    // while signed out. Steam sign-in starts its own activity instead of calling back into this
    // tab.
    if (!isLoggedIn) return StoreSignInPrompt("Steam") {
        context.startActivity(Intent(context, SteamLoginActivity::class.java))
    }
    // Install flags keyed by Steam app id. An id missing from the map reads as not installed,
    // because the cell compares the entry with true.
    val installed = remember { mutableStateOf<Map<Int, Boolean>>(emptyMap()) }
    // Runs again whenever the apps list changes; a change of key cancels the load still running
    // and starts a new one.
    LaunchedEffect(apps) { loadSteamInstallStates(apps, installed) }
    val selected = remember { mutableStateOf<SteamApp?>(null) }
    // The grid's controller open action and a tap on the capsule set the same selection, so either
    // path opens the one dialog below.
    StoreTabGrid(apps, searchQuery, layout, { it.name }, { selected.value = it }) { app, index, _ ->
        StoreCapsule(
            app.name,
            StoreArtworkCache.steamRef(app, "header", null),
            installed.value[app.id] == true,
            index == storeFocusIndex.intValue,
        ) { selected.value = app }
    }
    // The dialog is composed only while a game is selected. Its dismiss clears the selection,
    // which removes the dialog on the next recomposition.
    selected.value?.let { GameManagerDialog(it) { selected.value = null } }
}

/** The Epic tab: the account's games (not their DLC), each opening its manager dialog; signed out, [onLogin]. */
@Composable
fun UnifiedActivity.EpicStoreTab(
    isLoggedIn: Boolean,
    apps: List<EpicGame>,
    searchQuery: String,
    layout: LibraryLayoutMode,
    onLogin: () -> Unit,
) {
    val context = LocalContext.current
    if (!isLoggedIn) return StoreSignInPrompt("Epic", onLogin)
    // An empty library is synced once; the tab then shows what the sync stored.
    val games = remember(apps) { mutableStateOf(apps) }
    LaunchedEffect(apps) {
        syncEpicLibraryIfEmpty(apps, context)
        // Only an empty incoming list is replaced, with the database rows read after the sync call
        // returns. A non-empty list is shown as given.
        if (apps.isEmpty()) games.value = db.epicGameDao().getAll()
    }
    val installed = remember { mutableStateOf<Map<Int, Boolean>>(emptyMap()) }
    // Keyed on the shown list rather than on apps, so the install flags load again after the
    // database read replaces that list.
    LaunchedEffect(games.value) { loadEpicInstallStateMap(games.value, context, installed) }
    // The selection is kept as an id and looked up in games.value below, so a reloaded list still
    // finds the selected game. If the id is gone, no dialog shows.
    val selectedAppId = remember { mutableStateOf<Int?>(null) }
    // DLC entries are dropped before the grid sees them, so the search filter and the focus
    // indices count only base games.
    StoreTabGrid(
        games.value.filter { !it.isDLC },
        searchQuery,
        layout,
        { it.title },
        { selectedAppId.value = it.id },
    ) { game, index, focusRequesters ->
        EpicStoreTabItem(focusRequesters, this, installed.value, storeFocusIndex, selectedAppId)(
            game,
            index,
            Dp.Unspecified,
        )
    }
    // The lookup searches the unfiltered list, DLC included.
    games.value.firstOrNull { it.id == selectedAppId.value }?.let {
        EpicGameManagerDialog(it) { selectedAppId.value = null }
    }
}

/** The GOG tab: the account's games, each opening its manager dialog; signed out, [onLogin]. */
@Composable
fun UnifiedActivity.GOGStoreTab(
    isLoggedIn: Boolean,
    apps: List<GOGGame>,
    searchQuery: String,
    layout: LibraryLayoutMode,
    onLogin: () -> Unit,
) {
    if (!isLoggedIn) return StoreSignInPrompt("GOG", onLogin)
    // Keyed by the GOG game's String id, while the Steam and Epic maps use Int ids.
    val installed = remember { mutableStateOf<Map<String, Boolean>>(emptyMap()) }
    LaunchedEffect(apps) { loadGogInstallStateMap(apps, installed) }
    val selected = remember { mutableStateOf<GOGGame?>(null) }
    // The card's artwork reference is built inline from the GOG id and the game's image URL.
    StoreTabGrid(apps, searchQuery, layout, { it.title }, { selected.value = it }) { game, index, _ ->
        StoreCapsule(
            game.title,
            StoreArtworkCache.ArtworkRef("gog", game.id, "header", game.imageUrl),
            installed.value[game.id] == true,
            index == storeFocusIndex.intValue,
        ) { selected.value = game }
    }
    selected.value?.let { GOGGameManagerDialog(it) { selected.value = null } }
}

/** One Epic game of the store tab: its artwork and title, marked when installed. */
@Composable
fun UnifiedActivity.EpicStoreCapsule(
    game: EpicGame,
    installed: Boolean,
    focused: Boolean,
    controllerHelp: Boolean,
    onClick: () -> Unit,
) =
    StoreCapsule(
        game.title,
        StoreArtworkCache.ArtworkRef("epic", game.id.toString(), "header", game.primaryImageUrl.orEmpty()),
        installed,
        focused,
        controllerHelp,
        onClick,
    )

/**
 * A store tab's games matching [searchQuery], four to a row (one in the list layout). While
 * shown, the controller's A button opens the focused game ([onOpen]) and the grid follows the focus.
 */
@Composable
private fun <T> UnifiedActivity.StoreTabGrid(
    games: List<T>,
    searchQuery: String,
    layout: LibraryLayoutMode,
    title: (T) -> String,
    onOpen: (T) -> Unit,
    cell: @Composable (game: T, index: Int, focusRequesters: List<FocusRequester>) -> Unit,
) {
    // A blank query keeps every game; otherwise a title must contain the query, ignoring case, so
    // "ha" keeps "Half-Life". Indices below are positions in this filtered list, not in games.
    val shown = games.filter { searchQuery.isBlank() || title(it).contains(searchQuery, ignoreCase = true) }
    val gridState = rememberLazyGridState()
    // One FocusRequester per shown cell, rebuilt only when the count changes. A filter change that
    // keeps the same count reuses the old requesters.
    val focusRequesters = remember(shown.size) { List(shown.size) { FocusRequester() } }
    // Lets the callback registered below call the latest onOpen without restarting the effect on
    // every recomposition.
    val open by rememberUpdatedState(onOpen)
    DisposableEffect(shown) {
        // The activity passes the focused index as Any, and it must be an Int. An index past the
        // end, for example after the list shrank, does nothing because of getOrNull.
        val callback: (Any) -> Unit = { index -> shown.getOrNull(index as Int)?.let(open) }
        // Registered again whenever the filtered list changes, so the activity's controller
        // handling always resolves indices against the list on screen.
        storeItemClickCallback = callback
        storeGridState = gridState
        // The effect's dispose result comes from EpicStoreTabOnDispose, given this activity and
        // the callback just registered.
        EpicStoreTabOnDispose(this@StoreTabGrid, callback)
    }
    // Runs on every change of the focus index, including those made by the onFocusChanged handler
    // below. Each run passes the shared grid state and the requesters to the scroll helper.
    LaunchedEffect(storeFocusIndex.intValue) {
        scrollToFocusedEpicStoreItem(searchQuery, focusRequesters, gridState, storeFocusIndex)
    }
    // One column in the list layout and four in every other layout mode, with 12 dp gaps in both
    // directions.
    LazyVerticalGrid(
        columns = GridCells.Fixed(if (layout == LibraryLayoutMode.LIST) 1 else 4),
        state = gridState,
        contentPadding = TabGridContentPadding,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        modifier = Modifier.fillMaxSize().tabScreenPadding(),
    ) {
        // The wrapping Box sees focus anywhere inside the cell, so moving focus by D-pad or touch
        // updates storeFocusIndex. The cells compare their index with it to draw the focused
        // border.
        itemsIndexed(shown) { index, game ->
            Box(Modifier.onFocusChanged { if (it.hasFocus) storeFocusIndex.intValue = index }) {
                cell(game, index, focusRequesters)
            }
        }
    }
}

/**
 * A store game's card: [artwork] under its [title], an Installed label, the A badge while focused with a
 * controller.
 */
@Composable
private fun StoreCapsule(
    title: String,
    artwork: StoreArtworkCache.ArtworkRef,
    installed: Boolean,
    focused: Boolean,
    controllerHelp: Boolean = com.caltania.cmod.runtime.input.ControllerHelper.isControllerConnected(),
    onClick: () -> Unit,
) {
    val context = LocalContext.current
    // Rebuilt only when the artwork reference changes. A null model skips the image and leaves the
    // dark card background.
    val model = remember(artwork) { StoreArtworkCache.imageModel(context, artwork) }
    val shape = RoundedCornerShape(14.dp)
    // The 460:215 width-to-height ratio gives a cell about 230 dp wide a height of about 107.5 dp.
    // Focus thickens the border from 1 dp to 2 dp and switches it to Accent. Clip comes before
    // background, so both follow the 14 dp corners.
    Box(
        Modifier.fillMaxWidth().aspectRatio(460f / 215f).clip(shape).background(CardDark)
            .border(if (focused) 2.dp else 1.dp, if (focused) Accent else CardBorder, shape)
            .clickable(onClick = onClick),
    ) {
        if (model != null) AsyncImage(
            model = model,
            contentDescription = null,
            contentScale = ContentScale.Crop,
            modifier = Modifier.fillMaxSize(),
        )
        // The title strip sits on a gradient from transparent to 75% black, so the text stays
        // readable over any artwork.
        Column(
            Modifier.fillMaxWidth().align(Alignment.BottomStart)
                .background(Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = 0.75f))))
                .padding(horizontal = 10.dp, vertical = 6.dp),
        ) {
            // A long title is cut to one line and ends in an ellipsis.
            Text(
                title,
                color = TextPrimary,
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            if (installed) Text(stringResource(R.string.common_ui_installed), color = Accent, fontSize = 11.sp)
        }
        // The A badge needs both focus and a controller. controllerHelp defaults to the connection
        // state read when the card is composed.
        if (focused && controllerHelp) ControllerBadge("A", Modifier.align(Alignment.TopEnd).padding(6.dp))
    }
}

/** A signed-out store tab: the store, "Not signed in" and a Sign in button running [onLogin]. */
@Composable
private fun StoreSignInPrompt(store: String, onLogin: () -> Unit) {
    // Only the Sign in label is clickable. Its padding comes after clickable in the chain, so the
    // padded pill is the tap area.
    Column(
        Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(store, color = TextPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Text(
            stringResource(R.string.stores_accounts_not_signed_in),
            color = TextSecondary,
            fontSize = 14.sp,
            modifier = Modifier.padding(8.dp),
        )
        Text(
            stringResource(R.string.common_ui_sign_in),
            color = TextPrimary,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier
                .clip(RoundedCornerShape(12.dp))
                .background(Accent)
                .clickable(onClick = onLogin)
                .padding(horizontal = 24.dp, vertical = 10.dp),
        )
    }
}
