/*
 * Builds the drawer's interface: a top rail of pane tabs, a grid of action cards and a bottom exit
 * panel, plus the mapping from action ids to labels and handlers. Controller focus is described by
 * a region number, where the rail checks 0, the grid 1 and the bottom panel 2, together with an
 * index within that region and an activate signal. Each section reports its item count or layout
 * upward and runs its focused item when the signal fires while its region is active. Navigation
 * inside a pane goes through a PaneNavRegistry that is provided to pane content via LocalPaneNav.
 */
package com.caltania.cmod.runtime.display

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caltania.cmod.R
import com.caltania.cmod.shared.theme.winNativeTextPrimary
import com.caltania.cmod.shared.ui.nav.LocalPaneNav

/** Hands a pane's open overlay closer (or null once it closes) to the drawer, so back closes it first. */
internal val LocalPaneOverlayCloser = staticCompositionLocalOf<((() -> Unit)?) -> Unit> { {} }

/** A tab of the top rail: the pane it opens and its label. */
class DrawerTabSpec(val pane: DrawerPane, val labelRes: Int)

/**
 * The list order fixes the tab indices: these tabs sit at rail indices 1 to 5, and index 0 is the
 * main menu.
 */
private val railTabs =
    listOf(
        DrawerTabSpec(DrawerPane.INPUT_CONTROLS, R.string.session_drawer_rail_label_input_controls),
        DrawerTabSpec(DrawerPane.HUD, R.string.session_drawer_rail_label_hud),
        DrawerTabSpec(DrawerPane.GYROSCOPE, R.string.session_drawer_rail_label_gyro),
        DrawerTabSpec(DrawerPane.SCREEN_EFFECTS, R.string.session_drawer_rail_label_effects),
        DrawerTabSpec(DrawerPane.OUTPUT, R.string.session_drawer_rail_label_output),
    )

/**
 * The list order is the grid order, and menuNavIndex indexes straight into it. Every id needs an
 * entry in railLabelResFor, because the grid reads the label with a non-null assertion.
 */
private val cardIds =
    listOf(
        R.id.main_menu_task_manager,
        R.id.main_menu_logs,
        R.id.main_menu_touch,
        R.id.main_menu_keyboard,
        R.id.main_menu_toggle_fullscreen,
    )

/**
 * The bottom panel reads its labels with the same non-null assertion, so each id here also needs a
 * label in railLabelResFor.
 */
private val bottomIds = listOf(R.id.main_menu_exit)

/** The rail label of a drawer action, or null for one without. */
fun railLabelResFor(itemId: Int): Int? =
    when (itemId) {
        R.id.main_menu_task_manager -> R.string.session_drawer_rail_label_task_manager
        R.id.main_menu_logs -> R.string.session_drawer_rail_label_logs
        R.id.main_menu_touch -> R.string.session_drawer_touch
        R.id.main_menu_keyboard -> R.string.session_drawer_rail_label_keyboard
        R.id.main_menu_toggle_fullscreen -> R.string.session_drawer_rail_label_fullscreen
        R.id.main_menu_exit -> R.string.common_ui_exit
        else -> null
    }

/** Runs a card: the task manager, logs and touch cards open their panes, the others go to [listener]. */
fun actionCardGridCardClick(
    onOpenTaskManager: () -> Unit,
    onOpenLogs: () -> Unit,
    listener: XServerDrawerActionListener,
    onOpenTouch: () -> Unit,
    showRecordSettings: MutableState<Boolean>,
    card: XServerDrawerItem,
) {
    // The first three ids open panes in the drawer and the record id only flips local state. Any
    // other id is forwarded to the listener as an action.
    when (card.itemId) {
        R.id.main_menu_task_manager -> onOpenTaskManager()
        R.id.main_menu_logs -> onOpenLogs()
        R.id.main_menu_touch -> onOpenTouch()
        R.id.main_menu_record -> showRecordSettings.value = true
        else -> listener.onActionSelected(card.itemId)
    }
}

/**
 * The drawer: the pane navigation registry of the open pane (driven by [paneNavSignal] and
 * [paneNavDir]), the pane scale, and the rail, body and bottom panel of [XServerDrawerMenuContent].
 * Menu navigation is off while [disableMenuNav].
 */
@Composable
fun XServerDrawerContent(
    state: XServerDrawerState,
    taskManagerState: TaskManagerPaneState,
    logsState: LogsPaneState,
    openPane: DrawerPane?,
    onSetOpenPane: (DrawerPane?) -> Unit,
    listener: XServerDrawerActionListener,
    onClose: () -> Unit,
    disableMenuNav: Boolean = false,
    menuNavRegion: Int = 1,
    menuNavIndex: Int = 0,
    menuActivateSignal: Int = 0,
    onSetMenuTabCount: (Int) -> Unit = {},
    onSetMenuCardLayout: (Int, Int) -> Unit = { _, _ -> },
    onSetMenuBottomCount: (Int) -> Unit = {},
    onSetMenuNav: (Int, Int) -> Unit = { _, _ -> },
    paneNavSignal: Int = 0,
    paneNavDir: Int = 0,
    controllerConnected: Boolean = false,
    onSetPaneOverlayCloser: ((() -> Unit)?) -> Unit = {},
) {
    // A new registry per pane, seeded with the current signal so an old one is not replayed.
    val registry = remember(openPane) { PaneNavRegistry(paneNavSignal) }
    // SideEffect runs after every successful composition. This keeps the registry's controller
    // flag and edge handler current even though the registry itself is only rebuilt when the pane
    // changes.
    SideEffect {
        registry.controllerActive = controllerConnected
        // Left past a pane's first column goes back to the menu; the menu itself closes the drawer.
        registry.onEdgeLeft = if (openPane != null) ({ onSetOpenPane(null) }) else onClose
    }
    // Re-runs when the signal changes or when the registry is replaced for a new pane.
    LaunchedEffect(registry, paneNavSignal) { registry.processNav(paneNavSignal, paneNavDir) }
    // The flag starts false and flips to true after the first composition. That change is what
    // starts the staggered card fade-in, and nothing here resets it.
    val cardsRevealed = remember { mutableStateOf(false) }
    LaunchedEffect(Unit) { cardsRevealed.value = true }
    // A connected controller drives the menu only while menu navigation is not disabled.
    val controllerActive = controllerConnected && !disableMenuNav
    CompositionLocalProvider(LocalPaneNav provides registry, LocalPaneOverlayCloser provides onSetPaneOverlayCloser) {
        BoxWithConstraints(Modifier.fillMaxSize()) {
            // The helper returns a lambda that is invoked here with the BoxWithConstraints scope.
            XServerDrawerContentBoxLambda(
                openPane, state, onSetOpenPane, menuNavRegion, menuNavIndex, menuActivateSignal,
                onSetMenuTabCount, onSetMenuNav, controllerActive, registry, listener, taskManagerState,
                logsState, cardsRevealed, onSetMenuCardLayout, onSetMenuBottomCount,
            )(this)
        }
    }
}

/** The drawer without controller navigation, closed through [onDismiss]. */
@Composable
fun XServerDrawerContent(
    state: XServerDrawerState,
    taskManagerState: TaskManagerPaneState,
    logsState: LogsPaneState,
    openPane: DrawerPane?,
    onOpenPaneChange: (DrawerPane?) -> Unit,
    listener: XServerDrawerActionListener,
    onDismiss: () -> Unit,
) = XServerDrawerContent(state, taskManagerState, logsState, openPane, onOpenPaneChange, listener, onClose = onDismiss)

/** The top rail: the main-menu tab, then one tab per settings pane; the open pane's tab is lit. */
@Composable
fun TopRail(
    state: XServerDrawerState,
    openPane: DrawerPane?,
    onPaneSelect: (DrawerTabSpec) -> Unit,
    onTopPaneClick: () -> Unit,
    tabNavRegion: Int,
    tabNavIndex: Int,
    tabActivateSignal: Int,
    onSetTabCount: (Int) -> Unit,
    onCursor: (Int, Int) -> Unit,
    focusRequestKey: Boolean,
) {
    // With five pane tabs this is six, counting the main-menu tab.
    val tabCount = railTabs.size + 1
    LaunchedEffect(tabCount) { onSetTabCount(tabCount) }
    // Touch moves the controller cursor to the tapped tab too, so both stay in sync. Index 0 opens
    // the main menu and index i opens railTabs[i - 1], so i = 3 opens SCREEN_EFFECTS.
    val click: (Int) -> Unit = { i ->
        onCursor(0, i)
        if (i == 0) onTopPaneClick() else onPaneSelect(railTabs[i - 1])
    }
    // Fires only while the rail is the focused region.
    OnActivateSignal(tabActivateSignal, focusRequestKey && tabNavRegion == 0) { click(tabNavIndex) }
    Row(
        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(10.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The labels line up with click indices: the main menu first, then the rail tabs in order.
        val labels = listOf(stringResource(R.string.session_drawer_main_menu_title)) + railTabs.map { stringResource(it.labelRes) }
        labels.forEachIndexed { i, label ->
            val pane = if (i == 0) null else railTabs[i - 1].pane
            // A chip is lit for the open pane, and the main-menu chip counts as open when openPane
            // is null. It is also lit for the controller cursor, so two chips can be lit at once.
            HUDToggleChip(
                label = label,
                isActive = openPane == pane || (focusRequestKey && tabNavRegion == 0 && tabNavIndex == i),
                onClick = { click(i) },
            )
        }
    }
}

/**
 * Draws one action card with a fade-in, a selection border and a centred label. The fade delay is
 * index * 30 ms, so the fifth card (index 4) starts at 120 ms and finishes at 300 ms.
 */
@Composable
fun ActionCard(
    item: XServerDrawerItem,
    label: String,
    index: Int,
    visible: Boolean,
    isSelected: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    // Cards fade in one after another when the grid first shows.
    val alpha = animateFloatAsState(if (visible) 1f else 0f, tween(180, delayMillis = index * 30), label = "card${item.itemId}")
    val shape = RoundedCornerShape(14.dp)
    Box(
        modifier
            .alpha(alpha.value)
            .clip(shape)
            .background(Color(0x14FFFFFF))
            .border(if (isSelected) 2.dp else 1.dp, if (isSelected) DrawerAccent else RestingCardBorder, shape)
            .clickable(onClick = onClick)
            .padding(8.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(label, color = winNativeTextPrimary, fontSize = 13.sp)
    }
}

/** The main menu's action cards, three a row. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ActionCardGrid(
    state: XServerDrawerState,
    listener: XServerDrawerActionListener,
    staggerReveal: Boolean,
    onTaskManagerClick: () -> Unit,
    onLogsClick: () -> Unit,
    onTouchClick: () -> Unit,
    menuNavRegion: Int,
    menuNavIndex: Int,
    menuActivateSignal: Int,
    onSetCardLayout: (Int, Int) -> Unit,
    onCursor: (Int, Int) -> Unit,
    focusRequestKey: Boolean,
) {
    // The titles are resolved on every composition. The card list is rebuilt only when they
    // change, for example after a locale change.
    val titles = cardIds.map { stringResource(railLabelResFor(it)!!) }
    val cards = remember(titles) { cardIds.zip(titles) { id, title -> XServerDrawerItem(id, title) } }
    val showRecordSettings = remember { mutableStateOf(false) }
    // Reports 3 columns and the card count, 5 here, so controller navigation can move across two
    // rows of 3 and 2 cards.
    LaunchedEffect(cards.size) { onSetCardLayout(3, cards.size) }
    // getOrNull ignores a cursor index that falls past the last card.
    OnActivateSignal(menuActivateSignal, focusRequestKey && menuNavRegion == 1) {
        cards.getOrNull(menuNavIndex)?.let {
            actionCardGridCardClick(onTaskManagerClick, onLogsClick, listener, onTouchClick, showRecordSettings, it)
        }
    }
    FlowRow(
        Modifier.fillMaxWidth().padding(10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        maxItemsInEachRow = 3,
    ) {
        // The dimension passed in is 72dp scaled by LocalPaneScale, so a scale of 1.5 gives 108dp.
        ActionCardGridFlowRowContent(
            cards, staggerReveal, focusRequestKey, menuNavRegion, menuNavIndex, (72f * LocalPaneScale.current).dp,
            onCursor, onTaskManagerClick, onLogsClick, listener, onTouchClick, showRecordSettings,
        ).invoke(this)
    }
}

/** The main menu's bottom panel: exit. */
@Composable
fun drawerPanelContent(
    state: XServerDrawerState,
    listener: XServerDrawerActionListener,
    menuNavRegion: Int,
    menuActivateSignal: Int,
    menuNavIndex: Int,
    onSetBottomCount: (Int) -> Unit,
    onCursor: (Int, Int) -> Unit,
    controllerActive: Boolean,
) {
    // Reported once on entry, since the bottom list never changes.
    LaunchedEffect(Unit) { onSetBottomCount(bottomIds.size) }
    // Unlike the grid and the rail, this region is gated on controllerActive rather than
    // focusRequestKey.
    OnActivateSignal(menuActivateSignal, controllerActive && menuNavRegion == 2) {
        bottomIds.getOrNull(menuNavIndex)?.let(listener::onActionSelected)
    }
    Row(Modifier.fillMaxWidth().padding(10.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Each chip is weighted equally to share the row. A tap moves the cursor to region 2
        // before running the action.
        bottomIds.forEachIndexed { i, id ->
            HUDToggleChip(
                label = stringResource(railLabelResFor(id)!!),
                isActive = controllerActive && menuNavRegion == 2 && menuNavIndex == i,
                onClick = {
                    onCursor(2, i)
                    listener.onActionSelected(id)
                },
                modifier = Modifier.weight(1f),
            )
        }
    }
}
