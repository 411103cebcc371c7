/*
 * Draws the hub's root screen: a full-size dark box that holds an optional immersive background, a
 * scaffold with the top bar, and the content of the selected tab. Immersive mode is active only
 * when immersiveMode is on and the selected tab's key is "library". In that case the system bars
 * switch to immersive, a background image is cached, optionally blurred, and faded in, and the
 * scaffold turns transparent so the image shows through. The same state holders are passed down to
 * UnifiedHubTopBar and UnifiedHubTabsContent, so changes made there recompose this layout. A
 * file-manager callback built here either launches a picked executable in a container or adds it
 * as a custom game.
 */
package com.caltania.cmod.app.shell

import android.content.Context
import android.content.Intent
import android.os.Environment
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.DrawerState
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.TextFieldValue
import coil.request.ImageRequest
import coil.size.Scale
import com.caltania.cmod.feature.stores.epic.data.EpicGame
import com.caltania.cmod.feature.stores.gog.data.GOGGame
import com.caltania.cmod.feature.stores.steam.data.SteamApp
import com.caltania.cmod.feature.stores.steam.data.SteamFriend
import com.caltania.cmod.runtime.container.ContainerManager
import com.caltania.cmod.shared.android.DirectoryPickerDialog
import java.io.File

/**
 * Plain constructor values such as filteredSteamApps, searchQuery and the refresh-key Ints are
 * fixed when the instance is built, so updated values need a new instance. The State and
 * MutableState holders are read on every composition.
 */
class UnifiedHubBoxContent(
    private val horizontalNavigationInsets: WindowInsets,
    private val tabs: List<UnifiedActivity.TabDef>,
    private val activity: UnifiedActivity,
    private val context: Context,
    private val selectedIdx: MutableIntState,
    private val immersiveMode: MutableState<Boolean>,
    private val immersiveBlur: MutableState<Boolean>,
    private val localLibraryRefreshKey: MutableIntState,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val isControllerConnected: Boolean,
    private val isPS: Boolean,
    private val isLibraryTab: Boolean,
    private val drawerState: DrawerState,
    private val rightDrawerState: DrawerState,
    private val gogApps: State<List<GOGGame>>,
    private val steamApps: State<List<SteamApp>>,
    private val epicApps: State<List<EpicGame>>,
    private val persona: State<SteamFriend?>,
    private val searchQueryTfv: MutableState<TextFieldValue>,
    private val globalSettingsGogGame: MutableState<GOGGame?>,
    private val globalSettingsApp: MutableState<SteamApp?>,
    private val filteredSteamApps: List<SteamApp>,
    private val libraryRefreshKey: Int,
    private val shortcutRefreshKey: Int,
    private val playtimeRefreshKey: Int,
    private val searchQuery: String,
    private val isLoggedIn: State<Boolean>,
    private val libraryLayoutMode: MutableState<LibraryLayoutMode>,
    private val iconRefreshKey: MutableIntState,
    private val epicLoginLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val gogLoginLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val selectedDownloadId: MutableState<String?>,
    private val isEpicLoggedIn: State<Boolean>,
    private val isGogLoggedIn: State<Boolean>,
    private val showAddCustomGame: MutableState<Boolean>,
) {
    // As an invoke operator, a built instance is composed by calling it, as in
    // UnifiedHubBoxContent(...)().
    @Composable
    operator fun invoke() {
        Box(modifier = Modifier.fillMaxSize().background(BgDark).windowInsetsPadding(horizontalNavigationInsets), contentAlignment = Alignment.TopStart) {
            // Falls back to "library" when selectedIdx is outside tabs, for example index 5 with
            // three tabs, so immersive mode can still apply in that case.
            val currentTabKeyForImmersive = tabs.getOrNull(selectedIdx.intValue)?.key ?: "library"
            val immersiveActive = immersiveMode.value &&
                currentTabKeyForImmersive == "library"
            // Keyed on immersiveActive, so the effect runs again each time the flag flips.
            // onDispose first resets the bars to normal, both before the next run and when the box
            // leaves composition.
            DisposableEffect(immersiveActive) {
                activity.applyImmersiveSystemBars(immersiveActive)
                onDispose { activity.applyImmersiveSystemBars(false) }
            }
            // Uses the same test as immersiveActive, so the background is composed only while
            // immersive mode is in effect.
            if (immersiveMode.value &&
                currentTabKeyForImmersive == "library"
            ) {
                // The collected value goes straight to Coil as the request data. Only a File gets
                // the custom cache keys below.
                val immersiveBg by activity.immersiveBackgroundRef.collectAsState()
                val immersiveBlurEnabled = immersiveBlur.value
                // The request is rebuilt only when the image, the blur flag or the context
                // changes, not on every recomposition.
                val immersiveImageRequest =
                    remember(immersiveBg, immersiveBlurEnabled, context) {
                        ImageRequest.Builder(context)
                            .data(immersiveBg)
                            .apply {
                                (immersiveBg as? File)
                                    ?.takeIf { it.isFile }
                                    ?.let { file ->
                                        val cacheKey =
                                            "library_immersive_bg:" +
                                                file.absolutePath +
                                                ":" +
                                                file.lastModified()
                                        // The memory key gains ":blur" because the blurred and
                                        // sharp results differ, so each gets its own memory entry.
                                        // The disk key leaves the suffix out, so both variants
                                        // share one disk entry.
                                        memoryCacheKey(if (immersiveBlurEnabled) "$cacheKey:blur" else cacheKey)
                                        diskCacheKey(cacheKey)
                                    }
                                if (immersiveBlurEnabled) {
                                    val dm = context.resources.displayMetrics
                                    // Decodes at a quarter of the screen size, so 1080x2400
                                    // becomes 270x600, with Scale.FILL covering those bounds. This
                                    // leaves fewer pixels for the blur to process.
                                    size(dm.widthPixels / 4, dm.heightPixels / 4)
                                        .scale(Scale.FILL)
                                    // Runs only on the blur path, after the size reduction above.
                                    transformations(BoxBlurTransformation(2))
                                }
                            }
                            .crossfade(400)
                            .build()
                    }
                // The 400 ms fades match the request's 400 ms crossfade. The layer fades out when
                // the background ref turns null.
                AnimatedVisibility(
                    visible = immersiveBg != null,
                    modifier = Modifier.matchParentSize(),
                    enter = fadeIn(animationSpec = tween(400), initialAlpha = 0f),
                    exit = fadeOut(animationSpec = tween(400), targetAlpha = 0f),
                ) {
                    UnifiedHubImmersiveBackground(request = immersiveImageRequest)
                }
            }
            // Remembered on activity and context, so the tab content receives the same lambda
            // instance across recompositions. ContainerManager and the container list are built
            // each time the lambda runs, not during composition.
            val openFileManager: () -> Unit = remember(activity, context) {
                {
                    // Used as the path the picker dialog is opened with.
                    val internalPath = Environment.getExternalStorageDirectory().absolutePath
                    val managedRoots = activity.driveRoots(true)
                    val containerManager = ContainerManager(context)
                    // The picker only gets each container's id and name. The container is looked
                    // up again by id once one is chosen.
                    val containers = containerManager.getContainers().map {
                        DirectoryPickerDialog.ManagedContainer(it.id, it.name)
                    }

                    DirectoryPickerDialog.showManager(
                        activity,
                        internalPath,
                        null,
                        managedRoots,
                        containers,
                        { exePath, containerId ->
                            val container = containerManager.getContainerById(containerId)
                            // If the chosen id matches no container, the pick is dropped and
                            // nothing launches.
                            if (container != null) {
                                // Turns the host path into the container's Wine path.
                                // XServerDisplayActivity receives it as "boot_exe", along with
                                // "container_id".
                                val winePath = com.caltania.cmod.runtime.wine.WineUtils.hostPathToMappedWinePath(container, exePath)
                                val intent = Intent(activity, com.caltania.cmod.runtime.display.XServerDisplayActivity::class.java).apply {
                                    putExtra("container_id", container.id)
                                    putExtra("boot_exe", winePath)
                                    // Needed when starting from a context that may not be an
                                    // activity task; here it also starts the display in its own
                                    // task.
                                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                }
                                activity.startActivity(intent)
                            }
                        },
                        { exePath ->
                            val name = java.io.File(exePath).nameWithoutExtension
                            // For "/sdcard/Games/Foo/foo.exe" the name is "foo" and the parent is
                            // "/sdcard/Games/Foo". A bare file name has no parent, so exePath
                            // itself is passed in place of the folder.
                            val parent = java.io.File(exePath).parent

                            activity.addCustomGame(
                                context,
                                name,
                                exePath,
                                parent ?: exePath,
                            )
                            // Bump the key so the local library reloads
                            localLibraryRefreshKey.intValue =
                                localLibraryRefreshKey.intValue + 1
                        }
                    )
                }
            }
            // Content insets are zero because the outer Box already pads for the horizontal
            // navigation insets. innerPadding then carries only the top bar's space.
            Scaffold(
                topBar = {
                    UnifiedHubTopBar(
                        activity, tabs, selectedIdx, context, scope,
                        isControllerConnected, isPS, isLibraryTab, drawerState, rightDrawerState,
                        gogApps, steamApps, epicApps, persona,
                        searchQueryTfv, globalSettingsGogGame, globalSettingsApp,
                    )
                },
                containerColor =
                    if (immersiveMode.value &&
                        currentTabKeyForImmersive == "library"
                    ) {
                        // Transparent so the immersive background drawn earlier in the Box shows
                        // behind the top bar and the tabs.
                        Color.Transparent
                    } else {
                        // Outside immersive mode, the scaffold uses the same BgDark colour as the
                        // Box.
                        BgDark
                    },
                contentWindowInsets = WindowInsets(0, 0, 0, 0),
            ) { innerPadding ->
                UnifiedHubTabsContent(
                    tabs = tabs, activity = activity,
                    selectedIdxState = selectedIdx, immersiveModeState = immersiveMode,
                    drawerState = drawerState, scope = scope,
                    rightDrawerState = rightDrawerState, openFileManager = openFileManager,
                    filteredSteamApps = filteredSteamApps, libraryRefreshKey = libraryRefreshKey,
                    shortcutRefreshKey = shortcutRefreshKey, playtimeRefreshKey = playtimeRefreshKey,
                    searchQuery = searchQuery, isControllerConnected = isControllerConnected,
                    isLoggedInState = isLoggedIn, epicAppsState = epicApps, gogAppsState = gogApps,
                    libraryLayoutModeState = libraryLayoutMode, iconRefreshKeyState = iconRefreshKey,
                    epicLoginLauncher = epicLoginLauncher, gogLoginLauncher = gogLoginLauncher,
                    selectedDownloadIdState = selectedDownloadId, isEpicLoggedInState = isEpicLoggedIn,
                    isGogLoggedInState = isGogLoggedIn, showAddCustomGameState = showAddCustomGame,
                )(innerPadding)
            }
        }
    }
}
