/*
 * Launches XServerDisplayActivity through ActivityScenario for a newly created "Games" container
 * on an 800x480 dp screen. Before each launch, setUp clears Wine processes, hides the performance
 * HUD and bridges snapshot writes to the main looper; tearDown undoes those and closes every
 * scenario. As a result WineRuntime.listProcesses shows only what the current test started. launch
 * records each scenario and waits for Compose to settle, so tests can check state right away, and
 * tests that end a session early remove its scenario first. Together the tests cover launch
 * extras, play statistics, drawer navigation by touch and controller, the drawer's panes, and what
 * persists into the next session.
 */
package com.caltania.cmod.runtime.display

import android.content.Context
import android.content.Intent
import android.view.KeyEvent
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.snapshots.ObserverHandle
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeRight
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.preference.PreferenceManager
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.caltania.cmod.feature.settings.DebugFragment
import com.caltania.cmod.feature.settings.InputControlsFragment
import com.caltania.cmod.runtime.container.Container
import com.caltania.cmod.runtime.container.ContainerManager
import com.caltania.cmod.runtime.input.controls.ControlsProfile
import com.caltania.cmod.runtime.system.ProcessHelper
import com.caltania.cmod.runtime.wine.WineRuntime
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h480dp")
class XServerDisplayActivityTest {
    /**
     * Empty rule, because the activities come from ActivityScenario and not from the rule.
     */
    @get:Rule val compose = createEmptyComposeRule()

    private val context = ApplicationProvider.getApplicationContext<Context>()
    private lateinit var container: Container
    /**
     * Every launched scenario, closed in tearDown; a test that closes one itself removes it from
     * this list first.
     */
    private val scenarios = mutableListOf<ActivityScenario<XServerDisplayActivity>>()

    /**
     * Kept so tearDown can dispose the observer; left registered, it would go on posting into
     * later tests.
     */
    private var snapshotWrites: ObserverHandle? = null

    @Before
    fun setUp() {
        // State written outside composition reaches compose through the global snapshot's apply
        // notifications; compose sends them from a manager that an earlier test class may have
        // started on its own main looper, so this test sends them on the current one.
        val main = Handler(Looper.getMainLooper())
        // Posting defers sending until after the write returns, on the main looper that the tests
        // idle.
        snapshotWrites = Snapshot.registerGlobalWriteObserver { main.post { Snapshot.sendApplyNotifications() } }
        ProcessHelper.terminateAllWineProcesses()
        // HUD visibility is held in a shared value, so it is reset in case an earlier test left it
        // on.
        PerformanceHudState.visible.value = false
        // A new container for each test, which launch and shortcut both use.
        container = ContainerManager(context).createContainer("Games")
    }

    @After
    fun tearDown() {
        snapshotWrites?.dispose()
        scenarios.forEach { it.close() }
        ProcessHelper.terminateAllWineProcesses()
    }

    private fun shortcut(exec: String): File =
        File(container.desktopDir, "Game.desktop").apply {
            parentFile!!.mkdirs()
            // The Extra Data section comes last, so tests can add extras by appending key=value
            // lines.
            writeText("[Desktop Entry]\nType=Application\nName=Game\nExec=$exec\n\n[Extra Data]\ngame_source=CUSTOM_GAME\n")
        }

    private fun launch(configure: Intent.() -> Unit = {}): XServerDisplayActivity {
        // container_id picks the session's container; configure adds any further extras.
        val intent = Intent(context, XServerDisplayActivity::class.java).putExtra("container_id", container.id).apply(configure)
        val scenario = ActivityScenario.launch<XServerDisplayActivity>(intent).also { scenarios += it }
        lateinit var activity: XServerDisplayActivity
        // onActivity captures the running instance; idle then lets Compose finish before the test
        // reads it.
        scenario.onActivity { activity = it }
        idle()
        return activity
    }

    private fun idle() = compose.waitForIdle()

    private fun XServerDisplayActivity.press(keyCode: Int) {
        // A down and then an up event, as one full button press.
        dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
        dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, keyCode))
        idle()
    }

    private fun openDrawerAt(activity: XServerDisplayActivity, text: String) {
        // Opens the drawer through the state holder, then picks the pane by its visible label.
        activity.stateHolder.openDrawer()
        idle()
        compose.onNodeWithText(text).performClick()
        idle()
    }

    @Test
    fun launchExtrasOpenTheSessionOfTheShortcut() {
        // After Kotlin's escapes the Exec line reads wine "C:\\Games\\game.exe" -windowed, and the
        // process is named game.exe.
        val file = shortcut("wine \"C:\\\\Games\\\\game.exe\" -windowed")
        // The launcher's arguments (its settings' execArgs) follow the program.
        file.appendText("execArgs=-dx11\n")
        val activity =
            launch {
                putExtra("shortcut_path", file.path)
                putExtra("shortcut_name", "My Game")
                putExtra("steam_join_connect", "+connect 10.0.0.2:27015")
            }
        assertEquals("My Game", activity.title)
        assertEquals(file, activity.shortcut!!.file)
        assertEquals(listOf("game.exe"), WineRuntime.listProcesses().map { it.name })
        assertTrue(activity.stateHolder.logsState.lines.single().endsWith("-windowed -dx11 +connect 10.0.0.2:27015"))

        // A boot executable from the file manager runs instead; a launch with neither runs the desktop.
        ProcessHelper.terminateAllWineProcesses()
        launch { putExtra("boot_exe", "D:\\setup\\install.exe") }
        launch()
        // In launch order: the boot executable by its file name, then explorer for the launch
        // without a shortcut.
        assertEquals(listOf("install.exe", "explorer"), WineRuntime.listProcesses().map { it.name })
    }

    @Test
    fun aGamesSessionRecordsItsPlayForTheLibrary() {
        val file = shortcut("wine game.exe")
        // Stats go under the launcher's library name (its custom_name), whatever title the launch gives.
        file.appendText("custom_name=My Game\n")
        launch { putExtra("shortcut_path", file.path); putExtra("shortcut_name", "Other title") }
        val stats = context.getSharedPreferences("playtime_stats", Context.MODE_PRIVATE)
        // The shortcut_name extra "Other title" is not used as the key; the keys start with "My
        // Game".
        assertTrue(stats.getLong("My Game_last_played", 0) > 0)
        assertEquals(1, stats.getInt("My Game_play_count", 0))
        scenarios.removeAt(0).close()
        // Play time is written only once the session closes.
        assertTrue(stats.contains("My Game_playtime"))
        // The desktop is no game: it records nothing.
        launch()
        // The desktop launch adds no key.
        assertEquals(setOf("My Game_last_played", "My Game_play_count", "My Game_playtime"), stats.all.keys)
    }

    @Test
    fun aLaunchForAContainerThatIsGoneClosesWithoutStartingAnything() {
        // No container has this id, so the activity is destroyed at once and no process is
        // started.
        val intent = Intent(context, XServerDisplayActivity::class.java).putExtra("container_id", container.id + 1)
        val scenario = ActivityScenario.launch<XServerDisplayActivity>(intent).also { scenarios += it }
        assertEquals(Lifecycle.State.DESTROYED, scenario.state)
        assertTrue(WineRuntime.listProcesses().isEmpty())
    }

    @Test
    fun drawerOpensAndClosesByEdgeSwipeAndByController() {
        val activity = launch()
        val holder = activity.stateHolder
        // A swipe that starts away from the edge belongs to the game.
        compose.onRoot().performTouchInput { swipeRight(startX = width * 0.3f, endX = width * 0.9f) }
        idle()
        assertFalse(holder.isDrawerOpen())
        // A swipe starting 5 px from the left edge opens it.
        compose.onRoot().performTouchInput { swipeRight(startX = 5f, endX = width * 0.8f) }
        idle()
        assertTrue(holder.isDrawerOpen())
        // A leftward swipe closes it again.
        compose.onRoot().performTouchInput { swipeLeft(startX = width * 0.5f, endX = 10f) }
        idle()
        assertFalse(holder.isDrawerOpen())

        // SELECT opens the drawer from the controller.
        activity.press(KeyEvent.KEYCODE_BUTTON_SELECT)
        assertTrue(holder.isDrawerOpen())
        // A on the first card opens the task manager; B backs out of the pane, then closes the drawer.
        activity.press(KeyEvent.KEYCODE_BUTTON_A)
        assertEquals(DrawerPane.TASK_MANAGER, holder.openPane)
        activity.press(KeyEvent.KEYCODE_BUTTON_B)
        assertNull(holder.openPane)
        activity.press(KeyEvent.KEYCODE_BUTTON_B)
        assertFalse(holder.isDrawerOpen())
    }

    @Test
    fun controllerReachesTheBottomPanelsExitWhichEndsTheSession() {
        val activity = launch { putExtra("boot_exe", "C:\\Games\\game.exe") }
        activity.press(KeyEvent.KEYCODE_BUTTON_SELECT)
        // Down from the first card passes the second row of cards, then reaches the bottom panel.
        activity.press(KeyEvent.KEYCODE_DPAD_DOWN)
        // The first down moves from the first card to region 1, index 3; the second reaches region
        // 2, index 0, the bottom panel.
        assertEquals(1 to 3, activity.stateHolder.menuNavRegion to activity.stateHolder.menuNavIndex)
        activity.press(KeyEvent.KEYCODE_DPAD_DOWN)
        assertEquals(2 to 0, activity.stateHolder.menuNavRegion to activity.stateHolder.menuNavIndex)
        // A there ends the session: the activity finishes and every Wine process is gone.
        activity.press(KeyEvent.KEYCODE_BUTTON_A)
        assertTrue(activity.isFinishing)
        assertTrue(WineRuntime.listProcesses().isEmpty())
    }

    @Test
    fun typedHudValuesSnapToTheSlidersGridWithinItsRange() {
        val activity = launch()
        openDrawerAt(activity, "HUD")
        compose.onNodeWithText("FPS monitor").performClick()
        idle()
        // The second 100% is the scale's value; tapping it opens the typed entry.
        compose.onAllNodesWithText("100%")[1].performClick()
        // Typing 287 gives 2.0, the top of the range (200%).
        compose.onNode(hasSetTextAction()).performTextReplacement("287")
        compose.onNodeWithText("OK").performClick()
        idle()
        assertEquals(2.0f, activity.stateHolder.state.hudScale)
        // The value now reads 200%, and that label is what gets tapped.
        compose.onNodeWithText("200%").performClick()
        compose.onNode(hasSetTextAction()).performTextReplacement("87")
        compose.onNodeWithText("OK").performClick()
        idle()
        // Typing 87 gives 0.85, a point on the slider's grid, not 0.87.
        assertEquals(0.85f, activity.stateHolder.state.hudScale, 0.001f)
    }

    @Test
    fun paneSettingsChangeTheStateAndPersistForTheNextSession() {
        val activity = launch()
        openDrawerAt(activity, "Gyro")
        // Invert X is in the Gyro pane; the test then moves to the HUD pane to switch the FPS
        // monitor on.
        compose.onNodeWithText("Invert X").performScrollTo().performClick()
        compose.onNodeWithText("HUD").performClick()
        compose.onNodeWithText("FPS monitor").performClick()
        idle()
        // The limit is off; a tap on its title switches it on.
        compose.onNodeWithText("FPS limit").performScrollTo().performClick()
        idle()
        assertTrue(activity.stateHolder.state.invertGyroX)
        assertTrue(PerformanceHudState.visible.value)
        // Switching the limit on sets it to the display's maximum refresh rate.
        assertEquals(activity.stateHolder.state.maxRefreshRate, activity.stateHolder.state.fpsLimit)
        // The gyroscope keys are the settings screen's own.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("invert_gyro_x", false))

        // Closing the first session before the next launch means the new one can only get these
        // values from stored settings.
        scenarios.removeAt(0).close()
        val next = launch()
        assertTrue(next.stateHolder.state.invertGyroX)
        assertTrue(next.stateHolder.state.fpsMonitorEnabled)
        assertEquals(next.stateHolder.state.maxRefreshRate, next.stateHolder.state.fpsLimit)
    }

    @Test
    fun aSessionStartsWithTheTouchOverlayHiddenAndAtTheOpacitySavedBefore() {
        // Hides the touch controls and sets opacity 0.3 before the session starts.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putBoolean("show_touchscreen_controls", false).putFloat("overlay_opacity", 0.3f).apply()
        val activity = launch()
        // The display frame is in the window; the touch overlay is its first view.
        val overlay = activity.findViewById<android.view.ViewGroup>(com.caltania.cmod.R.id.FLXServerDisplay)!!.getChildAt(0)
        assertEquals(android.view.View.GONE, overlay.visibility)
        assertEquals(0.3f, overlay.alpha, 0.001f)
    }

    @Test
    fun drawerEditOpensTheSettingsControlsEditorOnTheProfileInUse() {
        // Saves profile 3, "Racing", and makes it the selected controls profile in preferences.
        ControlsProfile(ControlsProfile.profilesDir(context), 3, "Racing").save()
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("input_controls_profile_id", 3).apply()
        val activity = launch()
        openDrawerAt(activity, "Controls")
        compose.onNodeWithText("Edit").performClick()
        idle()
        compose.onNodeWithText("Controls editor").assertExists()
        // The editor fragment is opened on profile 3.
        assertEquals(3, activity.supportFragmentManager.fragments.filterIsInstance<InputControlsFragment>().single().selectedProfileId.value)
        compose.onNodeWithText("Close").performClick()
        idle()
        // Close removes the editor fragment again.
        assertTrue(activity.supportFragmentManager.fragments.none { it is InputControlsFragment })
    }

    @Test
    fun touchPaneEditOpensTheGestureEditor() {
        // RTS gestures are switched on in preferences before the session starts.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("rts_gestures", true).apply()
        val activity = launch()
        openDrawerAt(activity, "Touch")
        compose.onNodeWithText("Edit").performScrollTo().performClick()
        idle()
        val editor = activity.supportFragmentManager.fragments.filterIsInstance<InputControlsFragment>().single()
        // The editor is opened with the argument that asks for the gesture editor.
        assertTrue(editor.requireArguments().getBoolean(InputControlsFragment.ARG_OPEN_GESTURE_EDITOR))
    }

    @Test
    fun taskManagerListsEndsAndStartsTheRuntimesProcesses() {
        val activity = launch { putExtra("boot_exe", "C:\\Games\\game.exe") }
        // A second process is started on the runtime after the session's own game.exe.
        WineRuntime.startProcess("wine helper.exe")
        openDrawerAt(activity, "Task manager")
        compose.onNodeWithText("game.exe").assertExists()
        compose.onNodeWithText("helper.exe").assertExists()

        // The second End task is helper.exe's; clicking the last End task node that then appears
        // leaves only game.exe running.
        compose.onAllNodesWithText("End task")[1].performClick()
        idle()
        compose.onAllNodesWithText("End task").onLast().performClick()
        idle()
        assertEquals(listOf("game.exe"), WineRuntime.listProcesses().map { it.name })
        compose.onNodeWithText("helper.exe").assertDoesNotExist()

        // Accepting New task with its default text starts explorer.exe.
        compose.onNodeWithText("New task").performClick()
        compose.onNodeWithText("OK").performClick()
        idle()
        assertEquals(listOf("game.exe", "explorer.exe"), WineRuntime.listProcesses().map { it.name })
        compose.onNodeWithText("explorer.exe").assertExists()
    }

    @Test
    fun logsPaneShowsTheRuntimesOutputAndPausesAndClears() {
        val activity = launch { putExtra("boot_exe", "C:\\Games\\game.exe") }
        openDrawerAt(activity, "Logs")
        // The launch command is the only log line so far.
        compose.onNodeWithText("1 lines").assertExists()
        compose.onNodeWithText("Pause").performClick()
        idle()
        WineRuntime.startProcess("wine other.exe")
        idle()
        // While paused, starting another process adds no line.
        assertEquals(1, activity.stateHolder.logsState.lines.size)
        compose.onNodeWithText("Clear").performClick()
        idle()
        // Clear empties the list and the header still shows the paused state.
        compose.onNodeWithText("0 lines · paused").assertExists()
    }

    @Test
    fun theSessionPassesTheDebugChannelsToWineAndItsLogIsInTheDebugPagesBrowser() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        // The channels "warn,err" become the prefix WINEDEBUG=warn+all,err+all on the logged
        // command.
        prefs.edit().putString(DebugFragment.PREF_WINE_DEBUG_CHANNELS, "warn,err").apply()
        val activity = launch { putExtra("boot_exe", "C:\\Games\\game.exe") }
        val line = activity.stateHolder.logsState.lines.single()
        assertTrue(line.endsWith("WINEDEBUG=warn+all,err+all wine \"C:\\Games\\game.exe\""))
        // The session is closed before the Debug page opens its logs.
        scenarios.removeAt(0).close()
        // The Debug page's logs browser lists the session's log and shows its lines.
        val debug = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // commitNow attaches the fragment at once, so its Compose content is there for the clicks
        // that follow.
        debug.supportFragmentManager.beginTransaction().add(android.R.id.content, DebugFragment()).commitNow()
        compose.onNodeWithText("Logs").performClick()
        // Opens the entry whose name contains "wine-", the session's log.
        compose.onNodeWithText("wine-", substring = true).performClick()
        compose.onNodeWithText("WINEDEBUG=warn+all,err+all wine", substring = true).assertExists()
    }

    @Test
    fun glassesSettingsPersistInGlassesManager() {
        val activity = launch()
        openDrawerAt(activity, "Output")
        // The output pane's second and third chip pairs are the glasses' shade and 3D.
        compose.onAllNodesWithText("On")[2].performClick()
        compose.onAllNodesWithText("On")[1].performClick()
        idle()
        // The refresh rate is set through the activity's glasses object directly, not through the
        // pane.
        activity.glasses.setRefreshHz(90)

        val reopened = GlassesManager(context)
        // A new GlassesManager reads back all three values, so they were saved.
        assertEquals(GlassesManager.Settings(refreshHz = 90, sunblock = true, threeD = true), reopened.settings.value)
        // GlassesDevice carries the same 3D and refresh values.
        assertTrue(GlassesDevice.threeD)
        assertEquals(90, GlassesDevice.refreshHz)
    }
}
