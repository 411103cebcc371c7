package com.caltania.cmod.app.shell

import com.caltania.cmod.feature.settings.SettingsNavBridge
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.widget.Toast
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.core.view.WindowCompat
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.compose.runtime.LaunchedEffect
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.caltania.cmod.app.db.PluviaDatabase
import com.caltania.cmod.feature.shortcuts.LibraryShortcutUtils
import com.caltania.cmod.feature.stores.steam.data.SteamApp
import com.caltania.cmod.runtime.container.ContainerManager
import com.caltania.cmod.runtime.container.Shortcut
import com.caltania.cmod.runtime.wine.WineUtils
import com.caltania.cmod.shared.android.DirectoryPickerDialog
import com.caltania.cmod.shared.io.FileUtils
import com.caltania.cmod.shared.theme.WinNativeTheme
import com.caltania.cmod.shared.ui.toast.WinToast
import dagger.Lazy
import java.io.File
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Paths
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import com.caltania.cmod.runtime.container.Container
import kotlin.math.abs
import com.caltania.cmod.feature.setup.SetupWizardActivity
import com.caltania.cmod.feature.stores.epic.service.EpicAuthManager
import com.caltania.cmod.feature.stores.epic.service.EpicService
import com.caltania.cmod.feature.stores.epic.service.getEpicGame
import com.caltania.cmod.feature.stores.gog.data.GOGGame
import com.caltania.cmod.runtime.display.XServerDisplayActivity
import com.caltania.cmod.runtime.system.ImageFs
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * The launcher: the hub of tabs (library, stores, downloads) with its drawers and dialogs. Its
 * state fields are shared by the hub composables, which reach them through this activity.
 */
class UnifiedActivity : AppCompatActivity() {
    /** Set by [UnifiedActivity_MembersInjector]; [onCreate] injects the app's database when nothing did. */
    lateinit var dbProvider: Lazy<PluviaDatabase>

    val db: PluviaDatabase get() = dbProvider.get()

    var isPoppingSettings = false

    /** The settings pages' navigation bridge while the settings destination shows; null elsewhere. */
    var settingsNavBridge: SettingsNavBridge? = null

    /** A settings request made before the navigation host was up; [applyPendingNavigation] carries it out. */
    var pendingNavigation: SettingsNavigationRequest? = null

    /** The request the settings destination shows. */
    var settingsRequest: SettingsNavigationRequest? by mutableStateOf(null)

    /** The hub's navigation host (hub and settings destinations) once composed. */
    var navController: NavHostController? = null

    val openFriendsSignal = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val openSearchSignal = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val openHeroForFocusedSignal = MutableSharedFlow<Unit>(extraBufferCapacity = 1)

    /** Gamepad keys, collected by the hub's key collector. */
    val keyEvents = MutableSharedFlow<KeyEvent>(extraBufferCapacity = 16)

    val immersiveBackgroundRef = MutableStateFlow<Any?>(null)
    val chasingBordersPaused = mutableStateOf(false)
    val libraryFocusIndex: MutableState<Int> = mutableStateOf(0)
    /** The right stick's vertical deflection, from its first move on; lists scroll by it. */
    var rightStickScrollState: MutableFloatState? by mutableStateOf(null)
        private set

    var selectedSteamAppId = 0
    var selectedSteamAppName = ""
    var selectedLibrarySource = ""
    var selectedGogGameId = ""

    var storeItemClickCallback: ((Any) -> Unit)? = null
    val storeFocusIndex = mutableIntStateOf(0)
    var storeGridState: androidx.compose.foundation.lazy.grid.LazyGridState? = null

    var currentLibraryLayoutMode = LibraryLayoutMode.GRID_4
    var startupStoreVisible: Map<String, Boolean> = emptyMap()
    var startupContentFilters: Map<String, Boolean> = emptyMap()
    val startupLibraryLayoutMode = mutableStateOf(LibraryLayoutMode.GRID_4)
    val startupBootstrapReady = mutableStateOf(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        if (!::dbProvider.isInitialized) {
            UnifiedActivity_MembersInjector.injectDbProvider(this, Lazy { PluviaDatabase.getInstance(this) })
        }
        super.onCreate(savedInstanceState)
        WindowCompat.setDecorFitsSystemWindows(window, false)
        lifecycleScope.launch { collectStoreSessionEvents() }
        lifecycleScope.launch(Dispatchers.IO) { bootstrapStores(this@UnifiedActivity) }
        // A first start without the system image opens the setup wizard (once: not when recreated).
        if (savedInstanceState == null && !ImageFs.find(this).isValid()) {
            startActivity(Intent(this, SetupWizardActivity::class.java))
        }
        setContent {
            WinNativeTheme {
                val navController = rememberNavController()
                NavHost(navController = navController, startDestination = "hub") {
                    composable("hub") { entry -> UnifiedDestination(this, entry) }
                    composable(SETTINGS_ROUTE) { SettingsDestination() }
                }
                LaunchedEffect(navController) {
                    this@UnifiedActivity.navController = navController
                    applyPendingNavigation()
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        applyPendingNavigation()
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val bridge = settingsNavBridge
        if (bridge != null && event.action == KeyEvent.ACTION_DOWN && handleSettingsKey(bridge, event.keyCode)) return true
        if (event.action == KeyEvent.ACTION_DOWN && KeyEvent.isGamepadButton(event.keyCode) && bridge == null &&
            keyEvents.tryEmit(event)
        ) {
            return true
        }
        return super.dispatchKeyEvent(event)
    }

    override fun dispatchGenericMotionEvent(event: MotionEvent): Boolean {
        if (event.isFromSource(InputDevice.SOURCE_JOYSTICK) && event.action == MotionEvent.ACTION_MOVE) {
            val deflection = event.getAxisValue(MotionEvent.AXIS_RZ)
            val state = rightStickScrollState ?: mutableFloatStateOf(0f).also { rightStickScrollState = it }
            // A small dead zone keeps a resting stick from drifting the list.
            state.floatValue = if (abs(deflection) > 0.15f) deflection else 0f
        }
        return super.dispatchGenericMotionEvent(event)
    }

    fun setStartupLibraryLayoutMode(mode: LibraryLayoutMode) {
        startupLibraryLayoutMode.value = mode
    }

    fun setStartupBootstrapReady(ready: Boolean) {
        startupBootstrapReady.value = ready
    }

    /** Hides the status and navigation bars while [enabled]; a swipe shows them for a moment. */
    fun applyImmersiveSystemBars(enabled: Boolean) {
        val controller = WindowCompat.getInsetsController(window, window.decorView)
        if (enabled) {
            controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            controller.hide(WindowInsetsCompat.Type.systemBars())
        } else {
            controller.show(WindowInsetsCompat.Type.systemBars())
        }
    }

    /** The storage roots the pickers and the file manager offer: internal storage and each removable volume. */
    fun driveRoots(readOnly: Boolean): List<DirectoryPickerDialog.ManagedRoot> {
        val roots = mutableListOf(
            DirectoryPickerDialog.ManagedRoot("Internal", android.os.Environment.getExternalStorageDirectory().absolutePath),
        )
        getExternalFilesDirs(null).drop(1).filterNotNull().forEach { dir ->
            // .../Android/data/<package>/files → the volume's root.
            val root = dir.absolutePath.substringBefore("/Android/")
            if (readOnly || File(root).canWrite()) roots += DirectoryPickerDialog.ManagedRoot(File(root).name, root)
        }
        return roots
    }

    /**
     * Adds a custom game: a launcher in the first container's Desktop folder that runs [exePath],
     * marked as a custom library entry with [name] and its [folder]; false when none was added (no
     * container).
     */
    fun addCustomGame(context: Context, name: String, exePath: String, folder: String): Boolean {
        val container = ContainerManager(context).containers.firstOrNull()
        if (container == null) {
            runOnUiThread { WinToast.show(context, getString(com.caltania.cmod.R.string.file_manager_no_containers), Toast.LENGTH_LONG) }
            return false
        }
        val desktopDir = container.desktopDir
        if (!desktopDir.exists()) desktopDir.mkdirs()
        val desktopFile = File(desktopDir, name.replace("/", "_") + ".desktop")
        val winePath = WineUtils.hostPathToMappedWinePath(container, exePath)
        return FileUtils.writeString(
            desktopFile,
            "[Desktop Entry]\n" +
                "Type=Application\n" +
                "Name=$name\n" +
                "Exec=wine \"$winePath\"\n" +
                "\n" +
                "[Extra Data]\n" +
                "game_source=CUSTOM\n" +
                "custom_name=$name\n" +
                "custom_exe=$exePath\n" +
                "custom_game_folder=$folder\n" +
                "container_id=${container.id}\n" +
                "uuid=${UUID.randomUUID()}\n",
        )
    }

    /** Deletes a custom game's launcher and its artwork files; false when it was not a custom game. */
    fun removeCustomGame(shortcut: Shortcut): Boolean {
        if (!LibraryShortcutUtils.isCustomLibraryShortcut(shortcut)) return false
        LibraryShortcutUtils.deleteShortcutArtifacts(this, shortcut)
        return !shortcut.file.exists()
    }

    /** The library launcher of a game among [shortcuts]: by custom name or uuid id, Epic id, or Steam app id. */
    fun findShortcutForGame(shortcuts: List<Shortcut>, app: SteamApp, isCustom: Boolean, isEpic: Boolean, gameId: Int): Shortcut? =
        when {
            isCustom -> shortcuts.firstOrNull {
                LibraryShortcutUtils.isCustomLibraryShortcut(it) &&
                    (it.getExtra("custom_name", it.name) == app.name || it.name == app.name)
            }
            isEpic -> shortcuts.firstOrNull { it.getExtra("game_source") == "EPIC" && it.getExtra("app_id") == gameId.toString() }
            else -> shortcuts.firstOrNull { it.getExtra("game_source") == "STEAM" && it.getExtra("app_id") == app.id.toString() }
        }

    fun findLibraryShortcutForGame(containerManager: ContainerManager, steamApp: SteamApp, isCustom: Boolean, isEpic: Boolean, epicId: Int): Shortcut? =
        findShortcutForGame(containerManager.loadShortcuts(), steamApp, isCustom, isEpic, epicId)

    /**
     * An Int id for a GOG game, stable for its GOG id, from 1,000,000,000 below [EPIC_ID_OFFSET]: apart from
     * Steam ids, Epic ids and the negative ids of custom games.
     */
    fun gogPseudoId(gogId: String): Int = (gogId.hashCode() and 0x7FFFFFFF) % 1_000_000_000 + 1_000_000_000

    /** Starts the custom game [name] from its launcher, on a background thread. */
    fun launchCustomGame(context: Context, cm: ContainerManager, name: String) {
        lifecycleScope.launch(Dispatchers.IO) { launchCustomGameShortcut(cm, name, this@UnifiedActivity, context) }
    }

    /**
     * Gives the container's Wine prefix the drives game paths are mapped to: C: on its drive_c and
     * Z: on this machine's root (see WineUtils).
     */
    fun normalizeContainerDrives(container: Container) {
        val dosdevices = File(container.rootDir, ".wine/dosdevices")
        dosdevices.mkdirs()
        for ((drive, target) in listOf("c:" to "../drive_c", "z:" to "/")) {
            val link = File(dosdevices, drive).toPath()
            if (!Files.exists(link, LinkOption.NOFOLLOW_LINKS)) Files.createSymbolicLink(link, Paths.get(target))
        }
    }

    /** Starts the display for [intent], after the game's cloud sync (and its conflict dialog, if any). */
    fun launchGame(context: Context, intent: Intent) {
        syncCloudSavesThenLaunch(intent) { context.startActivity(intent) }
    }

    /** Starts a Steam game (or an Epic one, whose ids carry [EPIC_ID_OFFSET]), joining [joinConnect] when given. */
    fun launchSteamGame(context: Context, cm: ContainerManager, app: SteamApp, joinConnect: String? = null) {
        if (app.id >= EPIC_ID_OFFSET) {
            launchEpicGame(context, cm, app.id - EPIC_ID_OFFSET)
            return
        }
        lifecycleScope.launch(Dispatchers.IO) { launchSteamGameCoroutine(app, cm, context, joinConnect) }
    }

    fun launchSteamShortcutGame(context: Context, intent: Intent) = launchGame(context, intent)

    fun promptInstallSteamGame(context: Context, app: SteamApp) {
        WinToast.show(context, "Game not installed: " + app.name, Toast.LENGTH_SHORT)
    }

    /** A launcher whose container cannot run: the setup prompt for its container's Wine. */
    fun repairShortcutContainer(context: Context, shortcut: Shortcut) = PromptWineInstallForShortcut(context, shortcut).run()

    fun reportNoContainer(context: Context) = PromptWineInstallGog(context).run()

    /** Starts an installed GOG game from its launcher, made in the preferred container on first launch. */
    fun launchGogGame(context: Context, cm: ContainerManager, game: GOGGame) {
        lifecycleScope.launch(Dispatchers.IO) {
            val exe = if (game.isInstalled) gogGameExe(File(game.installPath)) else null
            if (exe == null) {
                runOnUiThread(GogGameNotInstalledToast(context, game))
                return@launch
            }
            val intent = storeGameIntent(context, cm, "GOG", game.id, game.title, game.installPath, exe.path) ?: return@launch
            runOnUiThread(LaunchGogGameIntent(this@UnifiedActivity, context, intent))
        }
    }

    /** Starts an installed Epic game; a stored sign-in is refreshed first, and a failed refresh is told but does not stop it. */
    fun launchEpicGame(context: Context, cm: ContainerManager, epicId: Int) {
        lifecycleScope.launch(Dispatchers.IO) {
            val game = getEpicGame(context, epicId)
            val exe = game?.takeIf { it.isInstalled && it.executable.isNotBlank() }?.let { File(it.installPath, it.executable) }
            if (game == null || exe == null || !exe.isFile) {
                runOnUiThread { WinToast.show(context, "Game not installed: " + (game?.title ?: epicId), Toast.LENGTH_SHORT) }
                return@launch
            }
            if (EpicService.hasStoredCredentials(context)) {
                EpicAuthManager.refreshAccessToken(context).onFailure { runOnUiThread { showEpicLaunchTokenError(context, it) } }
            }
            val intent = storeGameIntent(context, cm, "EPIC", epicId.toString(), game.title, game.installPath, exe.path) ?: return@launch
            runOnUiThread { launchGameFromEpic(context, intent) }
        }
    }

    /**
     * The display launch of a store game's launcher (game_source [source], app_id [id], gog_id for GOG): the one
     * already made, else a new one running [exePath] in the preferred container. Null, after the
     * setup prompt, when no usable container runs it.
     */
    private fun storeGameIntent(context: Context, cm: ContainerManager, source: String, id: String, title: String, installPath: String, exePath: String): Intent? {
        val idKey = if (source == "GOG") "gog_id" else "app_id"
        var shortcut = cm.loadShortcuts().firstOrNull { it.getExtra("game_source") == source && it.getExtra(idKey) == id }
        if (shortcut != null && !SetupWizardActivity.isContainerUsable(context, shortcut.container)) {
            runOnUiThread(PromptWineInstallForShortcut(context, shortcut))
            return null
        }
        if (shortcut == null) {
            val container = SetupWizardActivity.getPreferredGameContainer(context, cm)
            if (container == null) {
                runOnUiThread(PromptWineInstallGog(context))
                return null
            }
            container.desktopDir.mkdirs()
            val desktopFile = File(container.desktopDir, title.replace("/", "_") + ".desktop")
            FileUtils.writeString(
                desktopFile,
                "[Desktop Entry]\n" +
                    "Type=Application\n" +
                    "Name=$title\n" +
                    "Exec=wine \"${WineUtils.hostPathToMappedWinePath(container, exePath)}\"\n" +
                    "\n" +
                    "[Extra Data]\n" +
                    "game_source=$source\n" +
                    "$idKey=$id\n" +
                    "container_id=${container.id}\n" +
                    "game_install_path=$installPath\n" +
                    "uuid=${UUID.randomUUID()}\n",
            )
            shortcut = Shortcut(container, desktopFile)
        }
        normalizeContainerDrives(shortcut.container)
        return Intent(context, XServerDisplayActivity::class.java)
            .putExtra("container_id", shortcut.container.id)
            .putExtra("shortcut_path", shortcut.file.path)
            .putExtra("shortcut_name", title)
    }

    /** A GOG install's game: the primary play task of its goggame-*.info, else its first executable. */
    private fun gogGameExe(dir: File): File? {
        val info = dir.listFiles { f -> f.name.startsWith("goggame-") && f.name.endsWith(".info") }?.firstOrNull()
        if (info != null) {
            val tasks = org.json.JSONObject(info.readText()).optJSONArray("playTasks")
            for (i in 0 until (tasks?.length() ?: 0)) {
                val task = tasks!!.getJSONObject(i)
                if (task.optBoolean("isPrimary") && task.has("path")) return File(dir, task.getString("path").replace('\\', '/'))
            }
        }
        return dir.walk().maxDepth(2).firstOrNull { it.isFile && it.extension.equals("exe", true) && !it.name.startsWith("unins") }
    }

    companion object {
        private const val PREFS = "unified_hub"
        /** Library ids at or above this are Epic games: the Epic id plus this offset. */
        const val EPIC_ID_OFFSET = 2_000_000_000

        fun setLastVisitedTab(activity: UnifiedActivity, key: String) {
            activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("last_tab", key).apply()
        }

        fun lastVisitedTab(context: Context): String? =
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("last_tab", null)

        /** The add-custom-game dialog's pick: [path] becomes the executable, its folder the game folder and, when blank, its name the game name. */
        fun `AddCustomGameDialog$selectExecutable`(
            context: Context,
            selectedExePath: MutableState<String?>,
            gameFolder: MutableState<String?>,
            gameName: MutableState<String>,
            path: String,
        ) {
            val file = File(path)
            selectedExePath.value = path
            gameFolder.value = file.parent ?: path
            if (gameName.value.isBlank()) gameName.value = file.nameWithoutExtension
        }
    }

    data class TabDef(val key: String, val label: String)

    /** The popups of a library game's detail view. */
    enum class LibraryDetailPopup { CloudSaves, ImportSaves, ExportSaves }

    /** A library game's launcher and whether it is pinned to the home screen. */
    data class HomeShortcutUiState(val shortcut: Shortcut?, val isPinned: Boolean)

    /** The panes of the game settings dialog. */
    enum class GameSettingsScreen { Menu, Shortcut, CloudSaves, Uninstall }

    /** One tile of the game settings dialog's menu. */
    class GameSettingsActionItem(
        val label: String,
        val icon: androidx.compose.ui.graphics.vector.ImageVector,
        val tint: androidx.compose.ui.graphics.Color = Accent,
        val onClick: () -> Unit,
    )

    /** The screen the library detail view shows. */
    enum class LibraryDetailScreen { Main, SaveManagement }

    /** What a hero launch boots: the Wine desktop or one of the two test programs. */
    enum class HeroBootChoice { Desktop, Cube32, Cube64 }

    /** Where a library game's store artwork is cached: StoreArtworkCache's store and game id. */
    data class ArtworkCacheId(val store: String, val gameId: String)
}
