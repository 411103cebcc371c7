package com.caltania.cmod.runtime.display

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.flow.MutableStateFlow

/** The drawer's panes; null in their place is the main menu. */
enum class DrawerPane { INPUT_CONTROLS, HUD, GYROSCOPE, TOUCH, SCREEN_EFFECTS, OUTPUT, TASK_MANAGER, LOGS }

/** The HUD metric whose value editor is open. */
enum class HUDMetricEditor { ALPHA, BACKGROUND_ALPHA, SCALE }

/** The drawer's pane navigation registry: the shared one, which the pane items register with. */
typealias PaneNavRegistry = com.caltania.cmod.shared.ui.nav.PaneNavRegistry

/** One action of the drawer menu: its menu id (R.id.main_menu_*) and its title. */
class XServerDrawerItem(val itemId: Int, val title: String)

/** One process of the session, as the task manager lists it. */
class TaskManagerProcess(val pid: Int, val name: String, val affinityMask: Int)

/** An affinity the user chose that the process list may not report yet. */
class PendingTaskAffinity(val affinityMask: Int, val updatedAtMillis: Long)

/** What the task manager pane shows: usage figures and the process list. */
class TaskManagerPaneState {
    var cpuPercent by mutableIntStateOf(0)
    var cpuCoreCount by mutableIntStateOf(Runtime.getRuntime().availableProcessors())
    var cpuCorePercents by mutableStateOf(emptyList<Int>())
    var memoryPercent by mutableIntStateOf(0)
    var memoryDetail by mutableStateOf("")
    var processes by mutableStateOf(emptyList<TaskManagerProcess>())
}

/** The runtime's output lines the logs pane shows, and whether it has stopped taking new ones. */
class LogsPaneState {
    val lines = mutableStateListOf<String>()
    var paused by mutableStateOf(false)
}

/** The session settings the drawer panes show; the activity writes them as the user changes them. */
class XServerDrawerState {
    // HUD
    var fpsMonitorEnabled by mutableStateOf(false)
    val hudElements = mutableStateListOf(true, true, true, true, false, false, false, false, false)
    var hudTransparency by mutableFloatStateOf(1f)
    var hudBackgroundAlphaEnabled by mutableStateOf(false)
    var hudBackgroundTransparency by mutableFloatStateOf(0.5f)
    var hudScale by mutableFloatStateOf(1f)
    var frametimeNumericEnabled by mutableStateOf(false)
    var fpsLimit by mutableIntStateOf(0)
    var maxRefreshRate by mutableIntStateOf(60)
    var dualSeriesBatteryEnabled by mutableStateOf(false)

    fun isElementEnabled(index: Int): Boolean = hudElements[index]

    // Gyroscope
    var gyroscopeEnabled by mutableStateOf(false)
    var gyroOrientationManual by mutableStateOf(false)
    var rightStickGyroEnabled by mutableStateOf(false)
    var gyroXSensitivity by mutableFloatStateOf(1f)
    var gyroYSensitivity by mutableFloatStateOf(1f)
    var gyroSmoothing by mutableFloatStateOf(0.5f)
    var gyroDeadzone by mutableFloatStateOf(0.05f)
    var invertGyroX by mutableStateOf(false)
    var invertGyroY by mutableStateOf(false)

    // Output
    var outputGameModeEnabled by mutableStateOf(false)
    var outputVitureFilm by mutableIntStateOf(0)
    var outputViture3D by mutableStateOf(false)

    // Touch
    var mouseEnabled by mutableStateOf(true)
    var relativeMouseEnabled by mutableStateOf(false)
    var screenTouchMode by mutableIntStateOf(0)
    var rtsGesturesEnabled by mutableStateOf(false)
    var gestureProfileNames by mutableStateOf(emptyList<String>())
    var gestureSelectedProfileIndex by mutableIntStateOf(0)

    // Input controls
    var inputControlsProfileNames by mutableStateOf(emptyList<String>())
    var inputControlsProfileIndex by mutableIntStateOf(-1)
    var inputControlsStyle by mutableIntStateOf(0)
    var inputControlsLabelTheme by mutableIntStateOf(0)
    var showTouchscreenOverlay by mutableStateOf(true)
    var overlayOpacity by mutableFloatStateOf(0.6f)
    var tapToClick by mutableStateOf(true)
    var touchscreenHaptics by mutableStateOf(false)
    var gamepadVibration by mutableStateOf(true)

    // Screen effects
    var vividEnabled by mutableStateOf(false)
    var sharpenEnabled by mutableStateOf(false)
    var pixelateEnabled by mutableStateOf(false)
    var scanlinesEnabled by mutableStateOf(false)
}

/** Whether the performance HUD overlay shows over the display. */
object PerformanceHudState {
    val visible = MutableStateFlow(false)
}

/** What the display host asks of and reports to its activity. */
interface XServerDisplayHostCallbacks {
    fun isControllerConnected(): Boolean

    fun onDrawerGestureClaimed()

    fun onDrawerSlide()

    fun onDrawerOpened()

    fun onDrawerClosed()
}

/**
 * The drawer's state: its settings, the open pane, whether it is open, and where controller
 * navigation stands. Menu navigation runs over three regions: 0 the top rail's tabs, 1 the action
 * cards, 2 the bottom panel; an open pane is navigated through its own registry by signal.
 */
class XServerDrawerStateHolder {
    val state = XServerDrawerState()
    val taskManagerState = TaskManagerPaneState()
    val logsState = LogsPaneState()

    var openPane by mutableStateOf<DrawerPane?>(null)
        private set
    private var drawerOpen by mutableStateOf(false)

    var menuNavRegion by mutableIntStateOf(1)
        private set
    var menuNavIndex by mutableIntStateOf(0)
        private set
    var menuActivateSignal by mutableIntStateOf(0)
        private set
    var paneNavSignal by mutableIntStateOf(0)
        private set
    var paneNavDir by mutableIntStateOf(0)
        private set
    var controllerConnected by mutableStateOf(false)

    private var tabCount = 0
    private var cardColumns = 1
    private var cardCount = 0
    private var bottomCount = 0
    private var paneOverlayCloser: (() -> Unit)? = null

    /** Told (pane, visible) when a pane opens or closes. */
    var paneVisibilityListener: ((DrawerPane, Boolean) -> Unit)? = null

    fun setOpenPaneAndNotify(pane: DrawerPane?) {
        val previous = openPane
        if (previous == pane) return
        openPane = pane
        paneOverlayCloser = null
        previous?.let { paneVisibilityListener?.invoke(it, false) }
        pane?.let { paneVisibilityListener?.invoke(it, true) }
    }

    fun clearPaneVisibilityListener() {
        paneVisibilityListener = null
    }

    fun isDrawerOpen(): Boolean = drawerOpen

    fun openDrawer() {
        drawerOpen = true
    }

    /** Closes the drawer and its pane, so it opens on the main menu again. */
    fun closeDrawer() {
        drawerOpen = false
        setOpenPaneAndNotify(null)
    }

    fun setMenuTabCount(count: Int) {
        tabCount = count
    }

    fun setMenuCardLayout(columns: Int, count: Int) {
        cardColumns = columns.coerceAtLeast(1)
        cardCount = count
    }

    fun setMenuBottomCount(count: Int) {
        bottomCount = count
    }

    fun setMenuNav(region: Int, index: Int) {
        menuNavRegion = region
        menuNavIndex = index
    }

    /** A closer for an overlay open inside the pane (a dialog), which back closes first. */
    fun setPaneOverlayCloser(closer: (() -> Unit)?) {
        paneOverlayCloser = closer
    }

    /** Moves controller focus one step in [dir] (a [PaneNavRegistry] direction). */
    fun navigate(dir: Int) {
        if (openPane != null) {
            paneNavDir = dir
            paneNavSignal++
            return
        }
        val index = menuNavIndex
        when (menuNavRegion) {
            0 -> when (dir) {
                PaneNavRegistry.LEFT -> setMenuNav(0, (index - 1).coerceAtLeast(0))
                PaneNavRegistry.RIGHT -> setMenuNav(0, (index + 1).coerceAtMost(tabCount - 1))
                PaneNavRegistry.DOWN -> if (cardCount > 0) setMenuNav(1, 0)
            }
            1 -> when (dir) {
                PaneNavRegistry.LEFT -> setMenuNav(1, (index - 1).coerceAtLeast(0))
                PaneNavRegistry.RIGHT -> setMenuNav(1, (index + 1).coerceAtMost(cardCount - 1))
                PaneNavRegistry.UP -> if (index - cardColumns >= 0) setMenuNav(1, index - cardColumns) else if (tabCount > 0) setMenuNav(0, 0)
                PaneNavRegistry.DOWN -> if (index + cardColumns < cardCount) setMenuNav(1, index + cardColumns) else if (bottomCount > 0) setMenuNav(2, 0)
            }
            else -> when (dir) {
                PaneNavRegistry.LEFT -> setMenuNav(2, (index - 1).coerceAtLeast(0))
                PaneNavRegistry.RIGHT -> setMenuNav(2, (index + 1).coerceAtMost(bottomCount - 1))
                PaneNavRegistry.UP -> if (cardCount > 0) setMenuNav(1, 0)
            }
        }
    }

    /** Runs the focused item: the menu's through its activate signal, a pane's through its registry. */
    fun activate() {
        if (openPane != null) navigate(PaneNavRegistry.ACTIVATE) else menuActivateSignal++
    }

    /** Back: closes a pane's overlay, else the pane, else the drawer. */
    fun back() {
        val closer = paneOverlayCloser
        when {
            closer != null -> {
                paneOverlayCloser = null
                closer()
            }
            openPane != null -> setOpenPaneAndNotify(null)
            else -> closeDrawer()
        }
    }
}
