/*
 * Lays out the unified hub's main area for the selected tab, using state objects and callbacks
 * passed in at construction. A tab key is read from the shared selected index. It decides the
 * background, which of the library carousel or the animated tab content takes the screen, and
 * which floating buttons show. Drawer hot zones launch open() on the given coroutine scope. The
 * add button only sets showAddCustomGameState to true, and the files button only calls
 * openFileManager, so whatever reacts to them lives outside this class.
 */
package com.caltania.cmod.app.shell

import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.FolderOpen
import androidx.compose.material3.DrawerState
import androidx.compose.material3.Icon
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import com.caltania.cmod.feature.stores.epic.data.EpicGame
import com.caltania.cmod.feature.stores.gog.data.GOGGame
import com.caltania.cmod.feature.stores.steam.data.SteamApp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Scaffold body of the unified hub. Hosts the LibraryCarousel, the AnimatedContent for
 * non-library tabs, the swipe hot zones for the drawers, and the floating action buttons.
 */
internal class UnifiedHubTabsContent(
    private val tabs: List<UnifiedActivity.TabDef>,
    private val activity: UnifiedActivity,
    private val selectedIdxState: MutableIntState,
    private val immersiveModeState: MutableState<Boolean>,
    private val drawerState: DrawerState,
    private val scope: CoroutineScope,
    private val rightDrawerState: DrawerState,
    private val openFileManager: () -> Unit,
    private val filteredSteamApps: List<SteamApp>,
    private val libraryRefreshKey: Int,
    private val shortcutRefreshKey: Int,
    private val playtimeRefreshKey: Int,
    private val searchQuery: String,
    private val isControllerConnected: Boolean,
    private val isLoggedInState: State<Boolean>,
    private val epicAppsState: State<List<EpicGame>>,
    private val gogAppsState: State<List<GOGGame>>,
    private val libraryLayoutModeState: MutableState<LibraryLayoutMode>,
    private val iconRefreshKeyState: MutableIntState,
    private val epicLoginLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val gogLoginLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val selectedDownloadIdState: MutableState<String?>,
    private val isEpicLoggedInState: State<Boolean>,
    private val isGogLoggedInState: State<Boolean>,
    private val showAddCustomGameState: MutableState<Boolean>,
) {
    /**
     * Declared as operator invoke so the host can call an instance like a composable function,
     * passing the Scaffold padding. That padding is applied first, before the size and background
     * modifiers.
     */
    @Composable
    operator fun invoke(padding: PaddingValues) {
        // Reading the state here subscribes this composable, so changing the selected index
        // recomposes the whole body and restarts the effect below.
        val selectedIdx = selectedIdxState.value

        // Remember the tab the user lands on as the last visited one.
        LaunchedEffect(selectedIdx, tabs) {
            // The effect is keyed on selectedIdx and tabs, but it reads the state again when it
            // runs. If the index is outside the tab list, nothing is recorded and the previous
            // last-visited tab is kept.
            val key = tabs.getOrNull(selectedIdxState.value)?.key ?: return@LaunchedEffect
            UnifiedActivity.setLastVisitedTab(activity, key)
        }

        // An index outside the tab list falls back to "library". The carousel is then shown and
        // the library buttons appear, even with no matching tab.
        val tabKey = tabs.getOrNull(selectedIdxState.value)?.key ?: "library"
        // Transparent only when immersive mode is on and the library tab is shown, which lets
        // whatever is drawn behind this Box show through. Every other combination paints BgDark.
        val contentBgColor = if (immersiveModeState.value && tabKey == "library") Color.Transparent else BgDark

        Box(modifier = Modifier.padding(padding).fillMaxSize().background(contentBgColor)) {
            LaunchedEffect(tabKey) {
                // Keyed on tabKey, so it runs again on every tab switch, passing "tab:" plus the
                // key and an empty callback.
                RetroAchievementsManager.ensureRunning(activity, "tab:$tabKey") { }
            }

            // LibraryCarousel stays mounted on every tab; off the library tab it is fully
            // transparent and gets an empty pointer-input handler.
            val carouselModifier =
                    if (tabKey != "library") {
                        // Because this branch only swaps modifiers and never removes the carousel
                        // from composition, its remembered state survives switching away and back.
                        Modifier.fillMaxSize().alpha(0f).pointerInput(Unit) {}
                    } else {
                        Modifier.fillMaxSize()
                    }
            Box(modifier = carouselModifier) {
                // Fed from the same states as the tab content, so login changes, store lists and
                // refresh keys reach it even while it is hidden.
                activity.LibraryCarousel(
                        isLoggedIn = isLoggedInState.value,
                        appList = filteredSteamApps,
                        epicAppsList = epicAppsState.value,
                        gogAppsList = gogAppsState.value,
                        layoutMode = libraryLayoutModeState.value,
                        libraryRefreshKey = libraryRefreshKey,
                        shortcutRefreshKey = shortcutRefreshKey,
                        playtimeRefreshKey = playtimeRefreshKey,
                        iconToken = iconRefreshKeyState.intValue,
                        searchQuery = searchQuery,
                        isControllerConnected = isControllerConnected,
                )
            }

            // Non-library tabs render through AnimatedContent.
            if (tabKey != "library") {
                // Each child renders with its own key instead of tabKey, so a tab fading out keeps
                // drawing its own screen during the 150 ms fade-out while the new one fades in
                // over 200 ms. Switching to library drops this whole block at once, with no fade.
                AnimatedContent(
                        targetState = tabKey,
                        transitionSpec = {
                            // Pure crossfade, no slide.
                            androidx.compose.animation.fadeIn(
                                            animationSpec = androidx.compose.animation.core.tween(200)
                                    )
                                    .togetherWith(
                                            androidx.compose.animation.fadeOut(
                                                    animationSpec = androidx.compose.animation.core.tween(150)
                                            )
                                    )
                        },
                        label = "tabContent",
                ) { key ->
                    UnifiedHubTabContent(
                            activity = activity,
                            tabKey = key,
                            filteredSteamApps = filteredSteamApps,
                            searchQuery = searchQuery,
                            epicLoginLauncher = epicLoginLauncher,
                            gogLoginLauncher = gogLoginLauncher,
                            selectedDownloadIdState = selectedDownloadIdState,
                            isLoggedIn = isLoggedInState.value,
                            isEpicLoggedIn = isEpicLoggedInState.value,
                            epicAppsList = epicAppsState.value,
                            isGogLoggedIn = isGogLoggedInState.value,
                            gogAppsList = gogAppsState.value,
                    )
                }
            }

            // Edge swipe hot zones that open the drawers; each is present only while the
            // matching drawer is closed.
            if (drawerState.isClosed) {
                // isClosed is read during composition, so the zone disappears as soon as the
                // drawer opens and comes back after it closes.
                activity.DrawerSwipeHotZone(
                        modifier = Modifier.align(Alignment.CenterStart),
                ) {
                    // open() is a suspend function, so it runs on the scope passed in rather than
                    // in this composable.
                    scope.launch { drawerState.open() }
                }
            }
            if (rightDrawerState.isClosed) {
                // Mirrors the left zone on the end edge, inset 22 dp from it, with openFromEnd set
                // for the right-hand drawer.
                activity.DrawerSwipeHotZone(
                        modifier = Modifier.align(Alignment.CenterEnd).padding(end = 22.dp),
                        openFromEnd = true,
                ) {
                    scope.launch { rightDrawerState.open() }
                }
            }

            // Floating add-custom-game button. Only visible on the Library tab.
            // FAB sizes scale with the screen's smaller dimension, clamped to fixed dp ranges.
            val screenDp = androidx.compose.ui.platform.LocalConfiguration.current
            // Uses the smaller of the configuration's width and height in dp, so rotating the
            // device does not change the sizes below.
            val minDim =
                    kotlin.math.min(
                            screenDp.screenWidthDp,
                            screenDp.screenHeightDp,
                    )
            // Example: minDim 400 gives 50 dp, raised to 56 dp. minDim 600 gives 75 dp, capped at
            // 64 dp.
            val addFabSize =
                    (minDim * 0.125f).dp.coerceIn(56.dp, 64.dp)
            // Example: minDim 400 gives 14 dp, kept. minDim 600 gives 21 dp, capped at 20 dp. Both
            // buttons use this as their bottom gap.
            val addFabMargin =
                    (minDim * 0.035f).dp.coerceIn(12.dp, 20.dp)
            // Example: minDim 400 gives 22 dp, raised to 24 dp. minDim 600 gives 33 dp, capped at
            // 28 dp.
            val addFabIconSize =
                    (minDim * 0.055f).dp.coerceIn(24.dp, 28.dp)
            // Horizontal FAB inset: 20 dp minus the navigation bar's side padding, at least 4 dp.
            val nbInsets = androidx.compose.foundation.layout.WindowInsets.navigationBars.asPaddingValues()
            // Ltr is passed explicitly, so this reads the physical right-side padding whatever the
            // layout direction. Example: a 48 dp side navigation bar gives 20 − 48 = −28 dp,
            // raised to 4 dp. With no side bar it stays 20 dp.
            val navEndInset = (20.dp - nbInsets.calculateRightPadding(androidx.compose.ui.unit.LayoutDirection.Ltr))
                    .coerceAtLeast(4.dp)
            // Same calculation for the physical left side, used by the files button.
            val navStartInset = (20.dp - nbInsets.calculateLeftPadding(androidx.compose.ui.unit.LayoutDirection.Ltr))
                    .coerceAtLeast(4.dp)

            // Plain alias of tabKey, so the button conditions below follow the same fallback to
            // "library".
            val carouselCurrentKey = tabKey

            // Only the bottom navigation-bar inset is applied here. The side inset is folded into
            // navEndInset instead, so the button is not pushed in twice.
            if (carouselCurrentKey == "library") {
                // Plus sets the add-custom-game flag.
                androidx.compose.foundation.layout.Column(
                        modifier =
                                Modifier.align(Alignment.BottomEnd)
                                        .windowInsetsPadding(
                                                androidx.compose.foundation.layout.WindowInsets.navigationBars.only(
                                                        androidx.compose.foundation.layout.WindowInsetsSides.Bottom
                                                ),
                                        )
                                        .padding(
                                                end = navEndInset,
                                                bottom = addFabMargin,
                                        ),
                        verticalArrangement = androidx.compose.foundation.layout.Arrangement.Top,
                        horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // Show the R3 badge only when a controller is connected.
                    if (isControllerConnected) {
                        // Drawn above the button only while a controller is connected, with an 8
                        // dp gap below it.
                        ControllerBadge("R3")
                        Spacer(modifier = Modifier.height(8.dp))
                    }
                    // drawBehind sits outside clip in the chain, so the glow is not cut to the
                    // circle. Its radius of 0.64 × size (about 36 dp on a 56 dp button) reaches
                    // past the 28 dp edge. canFocus = false keeps the button out of focus
                    // navigation, so it only reacts to direct clicks.
                    androidx.compose.foundation.layout.Box(
                            modifier =
                                    Modifier.size(addFabSize)
                                            .drawBehind {
                                                // The radial gradient and the circle share one
                                                // radius, so the glow fades from 22% Accent at the
                                                // centre to transparent exactly at its rim.
                                                drawCircle(
                                                        Brush.radialGradient(
                                                                colors = listOf(Accent.copy(alpha = 0.22f), Color.Transparent),
                                                                center = center,
                                                                radius = size.minDimension * 0.64f,
                                                        ),
                                                        radius = size.minDimension * 0.64f,
                                                )
                                            }
                                            .clip(CircleShape)
                                            .background(Color.Transparent, CircleShape)
                                            .border(1.5.dp, Accent.copy(alpha = 0.55f), CircleShape)
                                            .focusProperties { canFocus = false }
                                            .clickable(
                                                    interactionSource = null,
                                                    indication = ripple(color = Accent),
                                                    onClick = { showAddCustomGameState.value = true },
                                            ),
                            contentAlignment = Alignment.Center,
                    ) {
                        // The icon size follows addFabIconSize and is centred by the Box's
                        // contentAlignment.
                        Icon(
                                imageVector = Icons.Outlined.Add,
                                contentDescription = "Add Custom Game",
                                tint = Accent,
                                modifier = Modifier.size(addFabIconSize),
                        )
                    }
                }
            }

            // Shown on the library and downloads tabs. The add button above shows only on library,
            // so on downloads this is the only floating button.
            if (carouselCurrentKey == "library" || carouselCurrentKey == "downloads") {
                // Copies the add button's styling at the bottom start, with no badge column.
                // Insets are applied before size, so they shift the circle without shrinking it.
                androidx.compose.foundation.layout.Box(
                        modifier =
                                Modifier.align(Alignment.BottomStart)
                                        .windowInsetsPadding(
                                                androidx.compose.foundation.layout.WindowInsets.navigationBars.only(
                                                        androidx.compose.foundation.layout.WindowInsetsSides.Bottom
                                                ),
                                        )
                                        .padding(start = navStartInset, bottom = addFabMargin)
                                        .size(addFabSize)
                                        .drawBehind {
                                            // Same glow as the add button: 0.64 × size reaches
                                            // beyond the clipped circle because it is drawn before
                                            // the clip.
                                            drawCircle(
                                                    Brush.radialGradient(
                                                            colors = listOf(Accent.copy(alpha = 0.22f), Color.Transparent),
                                                            center = center,
                                                            radius = size.minDimension * 0.64f,
                                                    ),
                                                    radius = size.minDimension * 0.64f,
                                            )
                                        }
                                        .clip(CircleShape)
                                        .background(Color.Transparent, CircleShape)
                                        .border(1.5.dp, Accent.copy(alpha = 0.55f), CircleShape)
                                        .focusProperties { canFocus = false }
                                        .clickable(
                                                interactionSource = null,
                                                indication = ripple(color = Accent),
                                                onClick = { openFileManager() },
                                        ),
                        contentAlignment = Alignment.Center,
                ) {
                    // Uses the same icon size as the add button, so both buttons scale together
                    // with minDim.
                    Icon(
                            imageVector = Icons.Outlined.FolderOpen,
                            contentDescription = "Files",
                            tint = Accent,
                            modifier = Modifier.size(addFabIconSize),
                    )
                }
            }
        }
    }
}
