/*
 * Runs one game session: onCreate resolves the container and optional shortcut from the launch
 * intent, builds the command line, starts it through WineRuntime, and records play stats that
 * onDestroy completes with the session's length. Every drawer setting is restored from the default
 * preferences in loadState and read from the shared XServerDrawerStateHolder state by the Compose
 * host. Each drawer callback updates that state, any live view or the glasses, and then persists
 * the value through save, so the next session starts where this one ended. loadState must run
 * before the overlay view is built, because the view takes its visibility and alpha from the
 * state.
 */
package com.caltania.cmod.runtime.display

import android.app.ActivityManager
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import androidx.activity.addCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.preference.PreferenceManager
import com.caltania.cmod.R
import com.caltania.cmod.app.shell.uploadSavesAfterSession
import com.caltania.cmod.databinding.XserverDisplayActivityBinding
import com.caltania.cmod.feature.settings.DebugFragment
import com.caltania.cmod.feature.settings.InputControlsFragment
import com.caltania.cmod.feature.shortcuts.LibraryShortcutUtils
import com.caltania.cmod.runtime.container.Container
import com.caltania.cmod.runtime.container.ContainerManager
import com.caltania.cmod.runtime.container.Shortcut
import com.caltania.cmod.runtime.input.ControllerHelper
import com.caltania.cmod.runtime.input.controls.ControlsProfile
import com.caltania.cmod.runtime.input.ui.InputControlsView
import com.caltania.cmod.runtime.input.ui.TouchGestureProfiles
import com.caltania.cmod.runtime.system.ProcessHelper
import com.caltania.cmod.runtime.wine.WineRuntime
import com.caltania.cmod.shared.theme.WinNativeTheme
import com.caltania.cmod.shared.ui.toast.WinToast
import java.io.File
import kotlin.math.roundToInt

/**
 * The in-game session: runs a container's program under the Wine runtime on its X display, with
 * the drawer over it. The launch names the container ("container_id") and what to run: a
 * shortcut ("shortcut_path", "shortcut_name", with "steam_join_connect" for a Steam join), an
 * executable ("boot_exe", a Wine path), or with neither the container's desktop. Drawer settings
 * are kept in the app's default preferences, next to the settings screen's gyroscope keys.
 */
class XServerDisplayActivity : AppCompatActivity(), XServerDrawerActionListener, XServerDisplayHostCallbacks {
    lateinit var binding: XserverDisplayActivityBinding
        private set
    /**
     * Shared with the Compose host: the drawer reads its state from here, and the callbacks below
     * write to the same object, so a value set in a callback shows in the drawer without any other
     * step.
     */
    val stateHolder = XServerDrawerStateHolder()
    private val state get() = stateHolder.state
    private lateinit var prefs: SharedPreferences
    lateinit var glasses: GlassesManager
        private set
    /**
     * Null only when the launch named no known container; onCreate then finishes before anything
     * else is set up.
     */
    var container: Container? = null
        private set
    var shortcut: Shortcut? = null
        private set
    private lateinit var displayFrame: FrameLayout
    private lateinit var inputControlsView: InputControlsView
    private var profiles: List<ControlsProfile> = emptyList()
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Lazy, so the Wine log file is only created once the runtime first prints a line.
     */
    private val wineLog by lazy { DebugFragment.newWineLog(this) }
    /**
     * Each output line goes to the log file on the calling thread, and is posted to the main
     * looper before it reaches the logs pane, whose state belongs to the UI. onDestroy compares
     * against this exact instance to detach it.
     */
    private val outputListener: (String) -> Unit = { line ->
        wineLog.appendText("$line\n")
        handler.post { appendLog(line) }
    }
    /**
     * Reposts itself every TASK_MANAGER_REFRESH_MS while the task manager pane is shown. It is
     * stopped by removeCallbacks in onTaskManagerVisibilityChanged, and by
     * removeCallbacksAndMessages in onDestroy.
     */
    private val taskManagerRefresh =
        object : Runnable {
            override fun run() {
                refreshTaskManager()
                handler.postDelayed(this, TASK_MANAGER_REFRESH_MS)
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Creating GlassesManager sends its stored settings to the glasses straight away, before
        // the session starts.
        prefs = PreferenceManager.getDefaultSharedPreferences(this)
        glasses = GlassesManager(this)
        // A missing container_id reads as 0, which goes through the same lookup; a null result
        // ends the activity below.
        container = ContainerManager(this).getContainerById(intent.getIntExtra(EXTRA_CONTAINER_ID, 0))
        // The local copy lets the rest of onCreate use the container without null checks.
        val container = container
        if (container == null) {
            WinToast.show(this, R.string.file_manager_no_containers)
            finish()
            return
        }
        // A shortcut is built only when the path names an existing file; otherwise the session
        // falls back to boot_exe or the desktop.
        shortcut = intent.getStringExtra(EXTRA_SHORTCUT_PATH)?.let(::File)?.takeIf { it.isFile }?.let { Shortcut(container, it) }
        // Title order: the launch's explicit name, then the shortcut's Name= entry (or its file
        // name), then the container's name.
        title = intent.getStringExtra(EXTRA_SHORTCUT_NAME) ?: shortcut?.name ?: container.name
        // Must come before the views are built: inputControlsView takes its visibility and alpha
        // from state on the next lines.
        loadState()

        WineRuntime.outputListener = outputListener
        // The listener is attached before the process starts, so no early output is lost.
        // WINEDEBUG is prefixed from the debug settings to whichever command sessionCommand picks.
        WineRuntime.startProcess("WINEDEBUG=${DebugFragment.wineDebug(this)} " + sessionCommand())
        // A game's session counts as played now; its length is added when it ends.
        playStatsKey()?.let { key ->
            sessionStartMs = System.currentTimeMillis()
            // For example, a stored play_count of 3 becomes 4, and _last_played holds this
            // session's start time.
            playStats.edit().putLong("${key}_last_played", sessionStartMs)
                .putInt("${key}_play_count", playStats.getInt("${key}_play_count", 0) + 1).apply()
        }

        displayFrame = FrameLayout(this).apply { id = R.id.FLXServerDisplay }
        inputControlsView = InputControlsView(this, false)
        inputControlsView.visibility = if (state.showTouchscreenOverlay) android.view.View.VISIBLE else android.view.View.GONE
        inputControlsView.alpha = state.overlayOpacity
        displayFrame.addView(inputControlsView)
        binding = XserverDisplayActivityBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Restores the fullscreen choice saved by the drawer's toggle; with bars hidden, a swipe
        // shows them only briefly.
        if (prefs.getBoolean(KEY_FULLSCREEN, false)) {
            val controller = WindowCompat.getInsetsController(window, window.decorView)
            controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            controller.hide(WindowInsetsCompat.Type.systemBars())
        }
        // Only the task manager and logs panes react to being shown or hidden; every other pane is
        // ignored here.
        stateHolder.paneVisibilityListener = { pane, visible ->
            when (pane) {
                DrawerPane.TASK_MANAGER -> onTaskManagerVisibilityChanged(visible)
                DrawerPane.LOGS -> onLogsPaneVisibilityChanged(visible)
                else -> Unit
            }
        }
        binding.XServerDisplayHost.setContent {
            WinNativeTheme { XServerDisplayHost(displayFrame, stateHolder, this, this) }
        }
        // Back opens the drawer, and inside it steps back (overlay, pane, drawer).
        onBackPressedDispatcher.addCallback(this) {
            // While the drawer is open, stateHolder.back works out which level to close; while it
            // is closed, back never leaves the activity.
            if (stateHolder.isDrawerOpen()) stateHolder.back() else stateHolder.openDrawer()
        }
    }

    override fun onDestroy() {
        // Stops the task manager refresh loop and any log lines still waiting to be posted, so
        // none run after the activity is gone.
        handler.removeCallbacksAndMessages(null)
        // Playtime is only added when onCreate recorded a start. Example: a stored 3 600 000 ms
        // plus a session of 1 800 000 ms is saved as 5 400 000 ms.
        playStatsKey()?.takeIf { sessionStartMs > 0 }?.let { key ->
            playStats.edit().putLong("${key}_playtime", playStats.getLong("${key}_playtime", 0) + System.currentTimeMillis() - sessionStartMs).apply()
        }
        shortcut?.let { uploadSavesAfterSession(it) }
        // A session started since then keeps its own listener.
        if (WineRuntime.outputListener === outputListener) WineRuntime.outputListener = null
        super.onDestroy()
    }

    private val playStats by lazy { getSharedPreferences("playtime_stats", MODE_PRIVATE) }
    private var sessionStartMs = 0L

    /** The name the library reads the game's play stats under; none for the desktop. */
    private fun playStatsKey(): String? = shortcut?.let(LibraryShortcutUtils::playStatsKey)

    /** The command the session starts: the boot executable, the shortcut's Exec line, or the desktop. */
    private fun sessionCommand(): String {
        // boot_exe wins over a shortcut; it is quoted so that a Wine path with spaces stays one
        // argument.
        val bootExe = intent.getStringExtra(EXTRA_BOOT_EXE)
        val shortcut = shortcut
        if (!bootExe.isNullOrEmpty()) return "wine \"$bootExe\""
        if (shortcut != null) {
            // Takes the first line starting with Exec= anywhere in the file, not only in [Desktop
            // Entry]. The execArgs extra is appended and the result trimmed, so an empty extra
            // leaves no trailing space. For example, Exec=game.exe with execArgs -windowed gives
            // "game.exe -windowed".
            val exec = shortcut.file.readLines().firstOrNull { it.trim().startsWith("Exec=") }?.trim()?.removePrefix("Exec=")
                ?.let { "$it ${shortcut.getExtra("execArgs")}".trim() }
            // An empty or missing Exec line falls through to the desktop command.
            if (!exec.isNullOrEmpty()) {
                val join = intent.getStringExtra(EXTRA_STEAM_JOIN_CONNECT)
                // The Steam join string is added last, after the shortcut's own arguments.
                return if (join.isNullOrBlank()) exec else "$exec $join"
            }
        }
        return DESKTOP_COMMAND
    }

    private fun loadState() {
        @Suppress("DEPRECATION")
        state.maxRefreshRate = windowManager.defaultDisplay.refreshRate.roundToInt().coerceAtLeast(30)
        state.fpsMonitorEnabled = prefs.getBoolean(KEY_FPS_MONITOR, false)
        PerformanceHudState.visible.value = state.fpsMonitorEnabled
        // The stored list looks like "1,0,1", as written by onHUDElementToggled. Entries past the
        // end of hudElements are dropped, and elements with no stored entry keep their default.
        prefs.getString(KEY_HUD_ELEMENTS, null)?.split(',')?.forEachIndexed { i, v ->
            if (i < state.hudElements.size) state.hudElements[i] = v == "1"
        }
        state.hudTransparency = prefs.getFloat(KEY_HUD_ALPHA, 1f)
        state.hudBackgroundAlphaEnabled = prefs.getBoolean(KEY_HUD_BACKGROUND_DECOUPLED, false)
        state.hudBackgroundTransparency = prefs.getFloat(KEY_HUD_BACKGROUND_ALPHA, 0.5f)
        state.hudScale = prefs.getFloat(KEY_HUD_SCALE, 1f)
        state.frametimeNumericEnabled = prefs.getBoolean(KEY_FRAMETIME_NUMERIC, false)
        state.fpsLimit = prefs.getInt(KEY_FPS_LIMIT, 0)
        state.dualSeriesBatteryEnabled = prefs.getBoolean(KEY_DUAL_SERIES_BATTERY, false)

        // These plain string keys are the same ones the settings screen uses for the gyroscope, so
        // both places read and write one value.
        state.gyroscopeEnabled = prefs.getBoolean("gyro_enabled", false)
        state.gyroOrientationManual = prefs.getBoolean("gyro_orientation_enabled", false)
        state.rightStickGyroEnabled = prefs.getBoolean(KEY_RIGHT_STICK_GYRO, false)
        state.gyroXSensitivity = prefs.getFloat("gyro_x_sensitivity", 1f)
        state.gyroYSensitivity = prefs.getFloat("gyro_y_sensitivity", 1f)
        state.gyroSmoothing = prefs.getFloat("gyro_smoothing", 0.5f)
        state.gyroDeadzone = prefs.getFloat("gyro_deadzone", 0.05f)
        state.invertGyroX = prefs.getBoolean("invert_gyro_x", false)
        state.invertGyroY = prefs.getBoolean("invert_gyro_y", false)

        state.outputGameModeEnabled = prefs.getBoolean(KEY_GAME_MODE, false)
        // The sheet's film level is derived from the glasses' sunblock flag: 1 when on, 0 when
        // off.
        state.outputVitureFilm = if (glasses.settings.value.sunblock) 1 else 0
        state.outputViture3D = glasses.settings.value.threeD

        state.mouseEnabled = prefs.getBoolean(KEY_MOUSE_ENABLED, true)
        state.relativeMouseEnabled = prefs.getBoolean(KEY_RELATIVE_MOUSE, false)
        state.screenTouchMode = prefs.getInt(KEY_TOUCH_MODE, 0)
        state.rtsGesturesEnabled = prefs.getBoolean(KEY_RTS_GESTURES, false)
        state.gestureSelectedProfileIndex = prefs.getInt(KEY_GESTURE_PROFILE, 0)
        // Only the names are kept; the selected index is trusted as stored and not checked against
        // this list.
        state.gestureProfileNames = TouchGestureProfiles.load(this).map { it.name }

        profiles = ControlsProfile.loadProfiles(this)
        state.inputControlsProfileNames = profiles.map { it.name }
        // The profile is found by its saved id, not by position, so reordering profiles keeps the
        // choice. The index is -1 when no id is stored or no profile has it.
        state.inputControlsProfileIndex = profiles.indexOfFirst { it.id == prefs.getInt(KEY_CONTROLS_PROFILE, -1) }
        state.inputControlsStyle = prefs.getInt(KEY_CONTROLS_STYLE, 0)
        state.inputControlsLabelTheme = prefs.getInt(KEY_LABEL_THEME, 0)
        state.showTouchscreenOverlay = prefs.getBoolean(KEY_SHOW_OVERLAY, true)
        state.overlayOpacity = prefs.getFloat(KEY_OVERLAY_OPACITY, 0.6f)
        state.tapToClick = prefs.getBoolean(KEY_TAP_TO_CLICK, true)
        state.touchscreenHaptics = prefs.getBoolean(KEY_HAPTICS, false)
        state.gamepadVibration = prefs.getBoolean(KEY_VIBRATION, true)

        state.vividEnabled = prefs.getBoolean(KEY_VIVID, false)
        state.sharpenEnabled = prefs.getBoolean(KEY_SHARPEN, false)
        state.pixelateEnabled = prefs.getBoolean(KEY_PIXELATE, false)
        state.scanlinesEnabled = prefs.getBoolean(KEY_SCANLINES, false)
    }

    /**
     * Booleans, ints and floats keep their types; any other value, such as the rumble mode, is
     * stored as its toString. apply writes in the background, so the call returns at once.
     */
    private fun save(key: String, value: Any) {
        prefs.edit().apply {
            when (value) {
                is Boolean -> putBoolean(key, value)
                is Int -> putInt(key, value)
                is Float -> putFloat(key, value)
                else -> putString(key, value.toString())
            }
        }.apply()
    }

    private fun appendLog(line: String) {
        // While paused, new lines are dropped rather than buffered, so resuming shows only what
        // arrives afterwards.
        if (!stateHolder.logsState.paused) stateHolder.logsState.lines.add(line)
    }

    private fun refreshTaskManager() {
        val tm = stateHolder.taskManagerState
        // Replaces the whole process list on each refresh, so ended processes drop out.
        tm.processes = WineRuntime.listProcesses().map { TaskManagerProcess(it.pid, it.name, it.affinityMask) }
        tm.cpuCoreCount = Runtime.getRuntime().availableProcessors()
        val memory = ActivityManager.MemoryInfo()
        (getSystemService(ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(memory)
        // The guard avoids dividing by zero; when no total is reported, the previous memory values
        // stay. Example: 8192 MB total with 2048 MB available gives 6144 MB used and 75 (integer
        // percent).
        if (memory.totalMem > 0) {
            val used = memory.totalMem - memory.availMem
            tm.memoryPercent = (used * 100 / memory.totalMem).toInt()
            tm.memoryDetail = getString(R.string.session_display_ram_usage_format, used / MB, memory.totalMem / MB)
        }
    }

    // Controller: Select or Mode toggles the drawer; while it is open the D-pad moves, A runs
    // and B steps back. Other keys, and these with the drawer closed, go on to the display.
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val code = event.keyCode
        val toggle = code == KeyEvent.KEYCODE_BUTTON_SELECT || code == KeyEvent.KEYCODE_BUTTON_MODE
        val dir =
            when (code) {
                KeyEvent.KEYCODE_DPAD_UP -> PaneNavRegistry.UP
                KeyEvent.KEYCODE_DPAD_DOWN -> PaneNavRegistry.DOWN
                KeyEvent.KEYCODE_DPAD_LEFT -> PaneNavRegistry.LEFT
                KeyEvent.KEYCODE_DPAD_RIGHT -> PaneNavRegistry.RIGHT
                else -> null
            }
        val open = stateHolder.isDrawerOpen()
        // D-pad, A and B count as drawer keys only while the drawer is open; when it is closed
        // they reach the game.
        val inDrawer = open && (dir != null || code == KeyEvent.KEYCODE_BUTTON_A || code == KeyEvent.KEYCODE_BUTTON_B)
        if (!toggle && !inDrawer) return super.dispatchKeyEvent(event)
        // Any key that reaches this point came from a controller, so the drawer can show
        // controller hints.
        stateHolder.controllerConnected = true
        // Holding a D-pad key repeats navigation, while toggle, A and B act only on the first
        // press. Key-up events are consumed too, so the display never receives a release without
        // its press.
        if (event.action == KeyEvent.ACTION_DOWN && (event.repeatCount == 0 || dir != null)) {
            when {
                toggle -> if (open) stateHolder.closeDrawer() else stateHolder.openDrawer()
                dir != null -> stateHolder.navigate(dir)
                code == KeyEvent.KEYCODE_BUTTON_A -> stateHolder.activate()
                else -> stateHolder.back()
            }
        }
        // Returning true keeps every handled key, including its key-up, away from the display.
        return true
    }

    // Host callbacks
    override fun isControllerConnected(): Boolean = ControllerHelper.isControllerConnected()

    override fun onDrawerGestureClaimed() {
        // The swipe now belongs to the drawer: no soft keyboard stays open under it.
        hideKeyboard()
    }

    override fun onDrawerSlide() = Unit

    override fun onDrawerOpened() {
        // Checked again each time the drawer opens, because a controller may have been connected
        // or removed since the last check.
        stateHolder.controllerConnected = isControllerConnected()
    }

    override fun onDrawerClosed() = Unit

    private fun hideKeyboard() {
        (getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(window.decorView.windowToken, 0)
    }

    // Drawer actions
    override fun onActionSelected(itemId: Int) {
        when (itemId) {
            R.id.main_menu_fps_monitor -> {
                state.fpsMonitorEnabled = !state.fpsMonitorEnabled
                PerformanceHudState.visible.value = state.fpsMonitorEnabled
                save(KEY_FPS_MONITOR, state.fpsMonitorEnabled)
            }
            R.id.main_menu_disable_mouse -> {
                state.mouseEnabled = !state.mouseEnabled
                save(KEY_MOUSE_ENABLED, state.mouseEnabled)
            }
            R.id.main_menu_relative_mouse_movement -> {
                state.relativeMouseEnabled = !state.relativeMouseEnabled
                save(KEY_RELATIVE_MOUSE, state.relativeMouseEnabled)
            }
            // Despite the item name, this recentres the overlay's sticks and redraws the overlay
            // at once.
            R.id.main_menu_gyroscope_reset -> {
                inputControlsView.resetStickPosition()
                inputControlsView.invalidate()
            }
            R.id.main_menu_keyboard -> {
                // The drawer is closed first so that the keyboard opens over the game rather than
                // over the drawer.
                stateHolder.closeDrawer()
                (getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager).showSoftInput(displayFrame, 0)
            }
            R.id.main_menu_toggle_fullscreen -> {
                val controller = WindowCompat.getInsetsController(window, window.decorView)
                val bars = WindowInsetsCompat.Type.systemBars()
                // The new state is the opposite of the saved preference, not of what the window
                // currently shows.
                val hidden = !prefs.getBoolean(KEY_FULLSCREEN, false)
                if (hidden) {
                    controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                    controller.hide(bars)
                } else {
                    controller.show(bars)
                }
                save(KEY_FULLSCREEN, hidden)
            }
            R.id.main_menu_exit -> {
                // Ends every Wine process, not only the one this session started, before closing
                // the activity.
                ProcessHelper.terminateAllWineProcesses()
                finish()
            }
        }
    }

    override fun onInputControlsProfileSelected(position: Int) {
        // A position outside the loaded profiles is ignored. Otherwise the profile's id, not the
        // position, is saved, matching how loadState looks it up.
        val profile = profiles.getOrNull(position) ?: return
        state.inputControlsProfileIndex = position
        save(KEY_CONTROLS_PROFILE, profile.id)
    }

    override fun onInputControlsEditClick() = openInputEditor(InputControlsFragment.ARG_OPEN_EDITOR)

    /** Opens the settings page's controls or gesture editor over the session, on the profile in use. */
    private fun openInputEditor(arg: String) {
        stateHolder.closeDrawer()
        // With no profile selected (index -1), the editor is opened with profile id 0.
        val profileId = profiles.getOrNull(state.inputControlsProfileIndex)?.id ?: 0
        // The same fragment serves both editors; the boolean argument, ARG_OPEN_EDITOR or
        // ARG_OPEN_GESTURE_EDITOR, picks which one opens.
        val editor = InputControlsFragment().apply { arguments = Bundle().apply { putInt("selectedProfileId", profileId); putBoolean(arg, true) } }
        // The editor is added on top of the whole content view, covering both the display and the
        // drawer.
        supportFragmentManager.beginTransaction().add(android.R.id.content, editor).commit()
    }

    override fun onInputControlsStyleSelected(position: Int) {
        state.inputControlsStyle = position
        save(KEY_CONTROLS_STYLE, position)
    }

    override fun onInputControlsLabelThemeSelected(index: Int) {
        state.inputControlsLabelTheme = index
        save(KEY_LABEL_THEME, index)
    }

    override fun onInputControlsShowOverlayChanged(enabled: Boolean) {
        state.showTouchscreenOverlay = enabled
        // The overlay view is changed directly as well as in state, because it lives in the
        // display frame and not in the Compose tree.
        inputControlsView.visibility = if (enabled) android.view.View.VISIBLE else android.view.View.GONE
        save(KEY_SHOW_OVERLAY, enabled)
    }

    override fun onInputControlsOverlayOpacityChanged(value: Float) {
        state.overlayOpacity = value
        inputControlsView.alpha = value
        save(KEY_OVERLAY_OPACITY, value)
    }

    override fun onInputControlsTapToClickChanged(enabled: Boolean) {
        state.tapToClick = enabled
        save(KEY_TAP_TO_CLICK, enabled)
    }

    override fun onInputControlsTouchscreenHapticsChanged(enabled: Boolean) {
        state.touchscreenHaptics = enabled
        save(KEY_HAPTICS, enabled)
    }

    override fun onInputControlsGamepadVibrationChanged(enabled: Boolean) {
        state.gamepadVibration = enabled
        save(KEY_VIBRATION, enabled)
    }

    /**
     * Only saved; the rumble mode is not part of the drawer state.
     */
    override fun onInputControlsGcmRumbleModeChanged(mode: String) = save(KEY_GCM_RUMBLE_MODE, mode)

    override fun onRtsGesturesToggled(enabled: Boolean) {
        state.rtsGesturesEnabled = enabled
        save(KEY_RTS_GESTURES, enabled)
    }

    override fun onRtsGesturesEditClick() = openInputEditor(InputControlsFragment.ARG_OPEN_GESTURE_EDITOR)

    // Recording needs the X display's frames, which the runtime stand-in does not draw.
    override fun onRecordStart(fpsIndex: Int, resolutionIndex: Int, quality: Int, recordUI: Boolean) =
        WinToast.show(this, R.string.session_record_failed)

    override fun onTaskManagerBringToFront(processName: String) = WineRuntime.bringToFront(processName)

    override fun onTaskManagerEndProcess(processName: String) {
        // Kills every process with that name, so several instances of one executable all end.
        WineRuntime.listProcesses().filter { it.name == processName }.forEach { WineRuntime.killProcess(it.pid) }
        refreshTaskManager()
    }

    override fun onTaskManagerSetAffinity(pid: Int, mask: Int) {
        WineRuntime.setAffinity(pid, mask)
        refreshTaskManager()
    }

    override fun onTaskManagerNewTask(taskName: String) {
        // The task name is passed to wine as it is written, with no quoting.
        WineRuntime.startProcess("wine $taskName")
        refreshTaskManager()
    }

    override fun onTaskManagerCpuExpandedChanged(expanded: Boolean) = Unit

    override fun onTaskManagerVisibilityChanged(visible: Boolean) {
        // Removing any pending run first keeps at most one refresh loop going. run() refreshes at
        // once and schedules the next refresh.
        handler.removeCallbacks(taskManagerRefresh)
        if (visible) taskManagerRefresh.run()
    }

    override fun onLogsClear() = stateHolder.logsState.lines.clear()

    override fun onLogsShare() {
        val lines = stateHolder.logsState.lines
        if (lines.isEmpty()) {
            WinToast.show(this, R.string.session_drawer_logs_share_empty)
            return
        }
        val send =
            Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, getString(R.string.session_drawer_logs_share_subject))
                .putExtra(Intent.EXTRA_TEXT, lines.joinToString("\n").takeLast(DebugFragment.MAX_SHARED_CHARS))
        startActivity(Intent.createChooser(send, getString(R.string.session_drawer_logs_share_chooser)))
    }

    override fun onLogsPauseChanged(paused: Boolean) {
        stateHolder.logsState.paused = paused
    }

    // Lines are kept while the pane is hidden, so nothing starts or stops with it.
    override fun onLogsPaneVisibilityChanged(visible: Boolean) = Unit

    override fun onHUDElementToggled(index: Int, enabled: Boolean) {
        // The index is not range-checked here. The whole list is re-saved as "1"/"0" entries, the
        // form loadState parses.
        state.hudElements[index] = enabled
        save(KEY_HUD_ELEMENTS, state.hudElements.joinToString(",") { if (it) "1" else "0" })
    }

    override fun onHUDScaleChanged(scale: Float) {
        state.hudScale = scale
        save(KEY_HUD_SCALE, scale)
    }

    override fun onHUDTransparencyChanged(alpha: Float) {
        state.hudTransparency = alpha
        save(KEY_HUD_ALPHA, alpha)
    }

    override fun onHUDCardExpandedChanged(expanded: Boolean) = Unit

    override fun onVividEnabledChanged(enabled: Boolean) {
        state.vividEnabled = enabled
        save(KEY_VIVID, enabled)
    }

    /**
     * Effect strengths and values are only saved; state holds just the on/off flags of the
     * effects.
     */
    override fun onVividStrengthChanged(strength: Int) = save("vivid_strength", strength)

    override fun onTemperatureChanged(value: Int) = save("effect_temperature", value)

    override fun onTintChanged(value: Int) = save("effect_tint", value)

    override fun onContrastChanged(value: Int) = save("effect_contrast", value)

    override fun onGammaChanged(value: Int) = save("effect_gamma", value)

    override fun onSaturationChanged(value: Int) = save("effect_saturation", value)

    override fun onBrightnessChanged(value: Int) = save("effect_brightness", value)

    override fun onSharpenEnabledChanged(enabled: Boolean) {
        state.sharpenEnabled = enabled
        save(KEY_SHARPEN, enabled)
    }

    override fun onSharpenStrengthChanged(value: Int) = save("sharpen_strength", value)

    override fun onPixelateEnabledChanged(enabled: Boolean) {
        state.pixelateEnabled = enabled
        save(KEY_PIXELATE, enabled)
    }

    override fun onPixelateBlockChanged(blockSize: Int) = save("pixelate_block", blockSize)

    override fun onScanlinesEnabledChanged(enabled: Boolean) {
        state.scanlinesEnabled = enabled
        save(KEY_SCANLINES, enabled)
    }

    override fun onScanlinesIntensityChanged(intensity: Int) = save("scanlines_intensity", intensity)

    override fun onSGSREnabledChanged(enabled: Boolean) = save("sgsr_enabled", enabled)

    override fun onSGSRSharpnessChanged(sharpness: Int) = save("sgsr_sharpness", sharpness)

    override fun onScaleFilterSelected(mode: Int) = save("scale_filter", mode)

    override fun onColorProfileSelected(mode: Int) = save("color_profile", mode)

    override fun onColorBlindSelected(mode: Int) = save("color_blind", mode)

    override fun onScreenEffectsCardExpandedChanged(expanded: Boolean) = Unit

    override fun onResetEffects() {
        // Only the four effect flags live in state, so only they are reset here. The rest come
        // back as defaults because their keys are removed from the preferences.
        state.vividEnabled = false
        state.sharpenEnabled = false
        state.pixelateEnabled = false
        state.scanlinesEnabled = false
        // Removes every key in EFFECT_KEYS, including the SGSR, scale filter and colour settings,
        // so each reads its default next time.
        prefs.edit().apply { EFFECT_KEYS.forEach(::remove) }.apply()
    }

    override fun onOutputResolutionSelected(index: Int) = save("output_resolution", index)

    override fun onOutputRefreshRateSelected(index: Int) = save("output_refresh_rate", index)

    override fun onOutputGameModeToggled(enabled: Boolean) {
        state.outputGameModeEnabled = enabled
        save(KEY_GAME_MODE, enabled)
    }

    // Casting and moving the session between displays need a second display, which this device
    // does not report.
    override fun onOutputCastClick() = Unit

    override fun onOutputReturnToPhone() = Unit

    override fun onOutputSwapToDisplay() = Unit

    override fun onOutputAspectModeSelected(mode: Int) = save("output_aspect_mode", mode)

    override fun onScreenTouchModeChanged(mode: Int) {
        state.screenTouchMode = mode
        save(KEY_TOUCH_MODE, mode)
    }

    override fun onOutputViture3D(on: Boolean) {
        state.outputViture3D = on
        // GlassesManager saves the choice in its own preferences and sends it to the glasses;
        // nothing is written to the default preferences.
        glasses.set3D(on)
    }

    /**
     * Brightness and volume are kept only by GlassesManager; the drawer state does not hold them.
     */
    override fun onOutputVitureBrightness(level: Int) = glasses.setBrightness(level)

    override fun onOutputVitureVolume(level: Int) = glasses.setVolume(level)

    override fun onOutputVitureFilm(level: Int) {
        state.outputVitureFilm = level
        // State keeps the exact level, but the glasses only get on or off: any level above 0 turns
        // sunblock on.
        glasses.setSunblock(level > 0)
    }

    override fun onFPSLimitChanged(fps: Int) {
        state.fpsLimit = fps
        save(KEY_FPS_LIMIT, fps)
    }

    override fun onFrametimeNumericChanged(showNumeric: Boolean) {
        state.frametimeNumericEnabled = showNumeric
        save(KEY_FRAMETIME_NUMERIC, showNumeric)
    }

    override fun onGestureProfileSelected(position: Int) {
        state.gestureSelectedProfileIndex = position
        // The position is saved, not a profile name, so it points to a different profile if the
        // gesture profile list changes order.
        save(KEY_GESTURE_PROFILE, position)
    }

    override fun onCursorSpeedChanged(speed: Float) = save("cursor_speed", speed)

    override fun onGyroMouseEnabledChanged(enabled: Boolean) = save("mouse_gyro_enabled", enabled)

    override fun onGyroMouseScaleChanged(scale: Float) = save("gyro_mouse_scale", scale)

    override fun onGyroscopeEnabledChanged(enabled: Boolean) {
        state.gyroscopeEnabled = enabled
        // Written under the settings screen's own key, so turning it on here also changes that
        // screen.
        save("gyro_enabled", enabled)
    }

    override fun onGyroscopeModeSelected(position: Int) = save("gyro_mode", position)

    override fun onGyroscopeActivatorSelected(position: Int) = save("gyro_activator", position)

    override fun onGyroscopeCardExpandedChanged(expanded: Boolean) = Unit

    override fun onGyroOrientationModeChanged(hasManualOrientation: Boolean) {
        state.gyroOrientationManual = hasManualOrientation
        save("gyro_orientation_enabled", hasManualOrientation)
    }

    override fun onInvertGyroXChanged(invert: Boolean) {
        state.invertGyroX = invert
        save("invert_gyro_x", invert)
    }

    override fun onInvertGyroYChanged(invert: Boolean) {
        state.invertGyroY = invert
        save("invert_gyro_y", invert)
    }

    override fun onGyroXSensitivityChanged(value: Float) {
        state.gyroXSensitivity = value
        save("gyro_x_sensitivity", value)
    }

    override fun onGyroYSensitivityChanged(value: Float) {
        state.gyroYSensitivity = value
        save("gyro_y_sensitivity", value)
    }

    override fun onGyroSmoothingChanged(value: Float) {
        state.gyroSmoothing = value
        save("gyro_smoothing", value)
    }

    override fun onGyroDeadzoneChanged(value: Float) {
        state.gyroDeadzone = value
        save("gyro_deadzone", value)
    }

    override fun onRightStickGyroChanged(enabled: Boolean) {
        state.rightStickGyroEnabled = enabled
        save(KEY_RIGHT_STICK_GYRO, enabled)
    }

    /**
     * Saved only; loadState does not read it back into the state.
     */
    override fun onRightStickSensitivityChanged(value: Float) = save("right_stick_sensitivity", value)

    override fun onDualSeriesBatteryChanged(enabled: Boolean) {
        state.dualSeriesBatteryEnabled = enabled
        save(KEY_DUAL_SERIES_BATTERY, enabled)
    }

    override fun onHUDBackgroundAlphaDecoupledChanged(decoupled: Boolean) {
        state.hudBackgroundAlphaEnabled = decoupled
        save(KEY_HUD_BACKGROUND_DECOUPLED, decoupled)
    }

    override fun onHUDBackgroundTransparencyChanged(alpha: Float) {
        state.hudBackgroundTransparency = alpha
        save(KEY_HUD_BACKGROUND_ALPHA, alpha)
    }

    /**
     * The extras are the launch contract read in onCreate and sessionCommand; the keys are what
     * loadState reads and the callbacks write.
     */
    companion object {
        const val EXTRA_CONTAINER_ID = "container_id"
        const val EXTRA_SHORTCUT_PATH = "shortcut_path"
        const val EXTRA_SHORTCUT_NAME = "shortcut_name"
        const val EXTRA_STEAM_JOIN_CONNECT = "steam_join_connect"
        const val EXTRA_BOOT_EXE = "boot_exe"

        /** What a launch with neither shortcut nor executable runs: the container's desktop. */
        const val DESKTOP_COMMAND = "wine explorer /desktop=shell"

        /**
         * Interval of the task manager refresh, used only while that pane is visible.
         */
        private const val TASK_MANAGER_REFRESH_MS = 1000L
        /**
         * Bytes per megabyte, for the memory text in the task manager.
         */
        private const val MB = 1024L * 1024L

        const val KEY_FPS_MONITOR = "fps_monitor"
        const val KEY_HUD_ELEMENTS = "hud_elements"
        const val KEY_HUD_ALPHA = "hud_alpha"
        const val KEY_HUD_BACKGROUND_DECOUPLED = "hud_background_alpha_enabled"
        const val KEY_HUD_BACKGROUND_ALPHA = "hud_background_alpha"
        const val KEY_HUD_SCALE = "hud_scale"
        const val KEY_FRAMETIME_NUMERIC = "frametime_numeric"
        const val KEY_FPS_LIMIT = "fps_limit"
        const val KEY_DUAL_SERIES_BATTERY = "dual_series_battery"
        const val KEY_RIGHT_STICK_GYRO = "right_stick_gyro"
        const val KEY_GAME_MODE = "output_game_mode"
        const val KEY_MOUSE_ENABLED = "mouse_enabled"
        const val KEY_RELATIVE_MOUSE = "relative_mouse_movement"
        const val KEY_TOUCH_MODE = "screen_touch_mode"
        const val KEY_RTS_GESTURES = "rts_gestures"
        const val KEY_GESTURE_PROFILE = "gesture_profile"
        const val KEY_CONTROLS_PROFILE = "input_controls_profile_id"
        const val KEY_CONTROLS_STYLE = "input_controls_style"
        const val KEY_LABEL_THEME = "input_controls_label_theme"
        const val KEY_SHOW_OVERLAY = "show_touchscreen_controls"
        const val KEY_OVERLAY_OPACITY = "overlay_opacity"
        const val KEY_TAP_TO_CLICK = "tap_to_click"
        const val KEY_HAPTICS = "touchscreen_haptics"
        const val KEY_VIBRATION = "gamepad_vibration"
        const val KEY_GCM_RUMBLE_MODE = "gcm_rumble_mode"
        const val KEY_FULLSCREEN = "fullscreen"
        const val KEY_VIVID = "vivid_enabled"
        const val KEY_SHARPEN = "sharpen_enabled"
        const val KEY_PIXELATE = "pixelate_enabled"
        const val KEY_SCANLINES = "scanlines_enabled"
        /**
         * Everything onResetEffects removes: the effect flags, their strengths and values, SGSR,
         * the scale filter, colour profile and colour-blind mode.
         */
        private val EFFECT_KEYS =
            listOf(
                KEY_VIVID, "vivid_strength", "effect_temperature", "effect_tint", "effect_contrast", "effect_gamma",
                "effect_saturation", "effect_brightness", KEY_SHARPEN, "sharpen_strength", KEY_PIXELATE, "pixelate_block",
                KEY_SCANLINES, "scanlines_intensity", "sgsr_enabled", "sgsr_sharpness", "scale_filter", "color_profile",
                "color_blind",
            )
    }
}
