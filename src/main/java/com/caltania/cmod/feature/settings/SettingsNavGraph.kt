/*
 * Builds the settings screen as a sidebar of sections beside a content column whose page is chosen
 * by a navigation graph. The selected section is held in saved state and drives both the sidebar
 * highlight and navigation. A shared bridge receives that selection, a callback to change it, and
 * which focus zone is active. Sidebar clicks and bridge callbacks both go through one local
 * navigate function, while a destination listener resets the selection when a back press returns
 * to the start page.
 */
package com.caltania.cmod.feature.settings

import android.os.Bundle
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.fragment.compose.AndroidFragment
import androidx.navigation.NavController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController

/** Root background colour for the entire settings screen. */
private val SettingsBg = Color(0xFF11111C)

@Composable
fun SettingsHost(
    bridge: SettingsNavBridge,
    startItem: SettingsNavItem = SettingsNavItem.CONTAINERS,
    /** Forwarded to [InputControlsFragment] so it opens the caller-supplied profile. */
    selectedProfileId: Int = 0,
    /** Forwarded to [SettingsNavSidebar]. */
    bordersPaused: Boolean = false,
    onBack: () -> Unit,
) {
    // One controller is remembered for the composition and shared by navigateTo, the destination
    // listener and the NavHost below.
    val navController = rememberNavController()
    // rememberSaveable so the active page is kept across recreation.
    val currentItem = rememberSaveable { mutableStateOf(startItem) }

    // Re-selecting the current section returns early, so repeated clicks or bridge calls do not
    // navigate again. The selection is set before navigating so the sidebar highlight changes in
    // the same pass.
    fun navigateTo(item: SettingsNavItem) {
        if (item == currentItem.value) return
        currentItem.value = item
        navController.navigate(SettingsRoutes.fromNavItem(item)) {
            // Popping back to the start route (kept, not inclusive) before each push leaves the
            // stack as the start page plus at most one other. For example, with CONTAINERS as
            // start, going to DRIVERS then STORES leaves CONTAINERS, STORES; DRIVERS is popped
            // with its state saved, and restoreState brings that state back on a later visit.
            popUpTo(SettingsRoutes.fromNavItem(startItem)) { inclusive = false; saveState = true }
            launchSingleTop = true
            restoreState = true
        }
    }

    // A back press pops to the start route, so the selected page follows it there.
    DisposableEffect(navController) {
        // Only the start route needs handling here, because every other destination is reached
        // through navigateTo, which has already set the selection. A back press reaches the start
        // page without passing through navigateTo.
        val listener = NavController.OnDestinationChangedListener { _, destination, _ ->
            if (destination.route == SettingsRoutes.fromNavItem(startItem)) currentItem.value = startItem
        }
        navController.addOnDestinationChangedListener(listener)
        // Removing the listener on dispose stops it from writing to this composition's state after
        // the host leaves.
        onDispose { navController.removeOnDestinationChangedListener(listener) }
    }

    // Keep the bridge's selectedItem in sync.
    SideEffect { bridge.selectedItem = currentItem.value }
    // Keyed on Unit, so this runs once when the host enters composition: focus starts in the
    // sidebar and the bridge gets navigateTo. On dispose the callback is cleared so the bridge
    // stops calling into this controller.
    DisposableEffect(Unit) {
        bridge.zone = SettingsFocusZone.SIDEBAR
        bridge.onSelectItem = ::navigateTo
        onDispose { bridge.onSelectItem = null }
    }

    Box(modifier = Modifier.fillMaxSize().background(SettingsBg)) {
        // Navigation sidebar + content
        Row(modifier = Modifier.fillMaxSize()) {
            SettingsNavSidebar(
                selectedItem = currentItem.value,
                hasFocus = bridge.zone == SettingsFocusZone.SIDEBAR,
                onItemSelected = { item ->
                    bridge.zone = SettingsFocusZone.SIDEBAR
                    navigateTo(item)
                },
                onBackClick = onBack,
                bordersPaused = bordersPaused
            )

            // A press inside the content column moves focus to the content zone.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .pointerInput(Unit) {
                        // The Initial pass sees each press before the pages' own handlers can
                        // consume it, so a tap on any control inside a page still moves focus to
                        // the content zone.
                        awaitPointerEventScope {
                            // The loop only ends when the pointerInput coroutine is cancelled with
                            // the modifier.
                            while (true) {
                                val event = awaitPointerEvent(PointerEventPass.Initial)
                                if (event.type == PointerEventType.Press) {
                                    bridge.zone = SettingsFocusZone.CONTENT
                                    // Each press in the content column also clears this bridge
                                    // flag.
                                    bridge.contentControllerActive = false
                                }
                            }
                        }
                    },
            ) {
                // The start destination comes from startItem, matching the popUpTo target in
                // navigateTo and the route checked by the listener.
                NavHost(
                    navController = navController,
                    startDestination = SettingsRoutes.fromNavItem(startItem),
                    modifier = Modifier.fillMaxSize(),
                    enterTransition = {
                        fadeIn(
                            animationSpec =
                                tween(
                                    durationMillis = 250,
                                    delayMillis = 0,
                                    easing = FastOutSlowInEasing,
                                ),
                            initialAlpha = 0f,
                        )
                    },
                    exitTransition = {
                        fadeOut(
                            animationSpec =
                                tween(
                                    durationMillis = 250,
                                    delayMillis = 0,
                                    easing = FastOutSlowInEasing,
                                ),
                            targetAlpha = 0f,
                        )
                    },
                    popEnterTransition = {
                        fadeIn(
                            animationSpec =
                                tween(
                                    durationMillis = 250,
                                    delayMillis = 0,
                                    easing = FastOutSlowInEasing,
                                ),
                            initialAlpha = 0f,
                        )
                    },
                    popExitTransition = {
                        fadeOut(
                            animationSpec =
                                tween(
                                    durationMillis = 250,
                                    delayMillis = 0,
                                    easing = FastOutSlowInEasing,
                                ),
                            targetAlpha = 0f,
                        )
                    }
                ) {
                    composable(route = SettingsRoutes.fromNavItem(SettingsNavItem.CONTAINERS)) { ContainersPage() }
                    composable(route = SettingsRoutes.fromNavItem(SettingsNavItem.INPUT_CONTROLS)) {
                        // The input controls page is a fragment, not a composable. It receives
                        // selectedProfileId under the "selectedProfileId" key, which is 0 unless
                        // the caller passes another value.
                        AndroidFragment<InputControlsFragment>(
                            arguments = Bundle().apply {
                                putInt("selectedProfileId", selectedProfileId)
                            },
                        )
                    }
                    // These pages receive the back stack entry for their route, while
                    // ContainersPage and OtherPage are called without it.
                    composable(route = SettingsRoutes.fromNavItem(SettingsNavItem.COMPONENTS)) { ContentsPage(it) }
                    composable(route = SettingsRoutes.fromNavItem(SettingsNavItem.DRIVERS)) { DriversPage(it) }
                    composable(route = SettingsRoutes.fromNavItem(SettingsNavItem.STORES)) { StoresPage(it) }
                    composable(route = SettingsRoutes.fromNavItem(SettingsNavItem.DEBUG)) { DebugPage(it) }
                    composable(route = SettingsRoutes.fromNavItem(SettingsNavItem.GOOGLE)) { GooglePage(it) }
                    composable(route = SettingsRoutes.fromNavItem(SettingsNavItem.PRESETS)) { PresetsPage(it) }
                    composable(route = SettingsRoutes.fromNavItem(SettingsNavItem.OTHER)) { OtherPage() }
                }
            }
        }
    }
}
