/*
 * Builds the settings dialog for one library game, which may be a Steam, Epic or custom game.
 * GameSettingsDialog works out the game's kind from its id and creates the shared Compose state:
 * the current pane, the home-shortcut state, a pinned-state override, a refresh key and the Epic
 * artwork URL. It passes all of this to a private content holder, which draws whichever pane
 * currentTab names inside the dialog frame. Some menu actions do their work and dismiss the dialog
 * at once. Others only switch currentTab to a confirmation or cloud-saves pane, and each of those
 * panes has a Back action that returns to Menu. Disk and service work runs in the dialog's
 * coroutine scope.
 */
package com.caltania.cmod.app.shell

import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CloudSync
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.DesktopWindows
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.caltania.cmod.R
import com.caltania.cmod.feature.shortcuts.ShortcutSettingsComposeDialog
import com.caltania.cmod.feature.stores.steam.data.SteamApp
import com.caltania.cmod.feature.stores.steam.service.SteamService
import com.caltania.cmod.feature.sync.google.GameSaveBackupManager
import com.caltania.cmod.feature.sync.ui.CloudSavesContent
import com.caltania.cmod.runtime.container.ContainerManager
import com.caltania.cmod.runtime.display.XServerDisplayActivity
import com.caltania.cmod.shared.ui.nav.PaneNavRegistry
import com.caltania.cmod.shared.ui.toast.WinToast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Bundles what GameSettingsDialog has computed together with the state objects that the panes
 * share. The panes report back to the dialog by writing to the MutableState fields. The holder is
 * built again on every recomposition of the dialog, so hasPinnedShortcut is a snapshot taken
 * during that composition rather than a live value.
 */
private class GameSettingsDialogContent(
    private val context: Context,
    private val activity: UnifiedActivity,
    private val app: SteamApp,
    private val isCustom: Boolean,
    private val isEpic: Boolean,
    private val epicId: Int,
    private val onDismissRequest: () -> Unit,
    private val hasPinnedShortcut: Boolean,
    private val scope: CoroutineScope,
    private val epicArtworkUrl: State<String?>,
    private val homeShortcutState: State<UnifiedActivity.HomeShortcutUiState>,
    private val pinnedShortcutOverride: MutableState<Boolean?>,
    private val shortcutRefreshKey: MutableState<Int>,
    private val currentTab: MutableState<UnifiedActivity.GameSettingsScreen>,
) {
    /**
     * Declared as a ColumnScope extension so the chosen pane is laid out directly in the frame's
     * column. The frame brings it into scope with with(content).
     */
    @Composable
    fun ColumnScope.Content() {
        // This reads currentTab, so any write to it recomposes here and swaps the pane that is
        // shown.
        when (currentTab.value) {
            UnifiedActivity.GameSettingsScreen.Menu ->
                activity.GameSettingsActionGrid(
                    actions =
                        listOf(
                            UnifiedActivity.GameSettingsActionItem(
                                stringResource(R.string.common_ui_settings),
                                Icons.Outlined.Settings,
                            ) {
                                // A fresh ContainerManager is built each time the action is
                                // tapped. If no library shortcut exists, Steam and Epic games get
                                // one created on the spot: the store tag is "EPIC" or "STEAM" and
                                // the id is the store-local one. For example, an Epic app.id of
                                // EPIC_ID_OFFSET + 5 passes 5.
                                val containerManager = ContainerManager(context)
                                val shortcut =
                                    activity.findLibraryShortcutForGame(
                                        containerManager,
                                        app,
                                        isCustom,
                                        isEpic,
                                        epicId,
                                    ) ?: if (!isCustom) {
                                        ShortcutSettingsComposeDialog.createLibraryShortcut(
                                            context,
                                            containerManager,
                                            if (isEpic) "EPIC" else "STEAM",
                                            if (isEpic) epicId else app.id,
                                            null,
                                            app.name,
                                        )
                                    } else {
                                        // Custom games are never given a new shortcut here. When
                                        // no custom shortcut is found, the let on the next line
                                        // skips and no settings dialog opens.
                                        null
                                    }
                                shortcut?.let { ShortcutSettingsComposeDialog(activity, it).show() }
                                // The dialog is dismissed whether or not a shortcut was found, so
                                // a failed lookup closes it silently.
                                onDismissRequest()
                            },
                            UnifiedActivity.GameSettingsActionItem(
                                stringResource(R.string.hero_boot_to_desktop_title),
                                Icons.Outlined.DesktopWindows,
                            ) {
                                // Unlike the Settings action, this one only looks for an existing
                                // shortcut and never creates one.
                                val shortcut =
                                    activity.findLibraryShortcutForGame(
                                        ContainerManager(context),
                                        app,
                                        isCustom,
                                        isEpic,
                                        epicId,
                                    )
                                if (shortcut != null) {
                                    // The activity is told only the container id, taken from the
                                    // shortcut's container, and not which game to run.
                                    context.startActivity(
                                        Intent(context, XServerDisplayActivity::class.java)
                                            .putExtra("container_id", shortcut.container.id),
                                    )
                                } else {
                                    WinToast.show(context, R.string.shortcuts_list_not_available)
                                }
                                onDismissRequest()
                            },
                            UnifiedActivity.GameSettingsActionItem(
                                stringResource(
                                    if (hasPinnedShortcut) {
                                        R.string.common_ui_remove
                                    } else {
                                        R.string.common_ui_shortcut
                                    },
                                ),
                                Icons.Outlined.Home,
                                tint = if (hasPinnedShortcut) DangerRed else Accent,
                            ) {
                                // When a shortcut is pinned, removal goes through the confirmation
                                // pane. When none is pinned, the shortcut is added in the
                                // background straight away and the dialog stays open on the menu.
                                if (hasPinnedShortcut) {
                                    currentTab.value = UnifiedActivity.GameSettingsScreen.Shortcut
                                } else {
                                    scope.launch {
                                        addShortcutAndReport(
                                            context,
                                            app,
                                            false,
                                            null,
                                            activity,
                                            isCustom,
                                            isEpic,
                                            epicId,
                                            epicArtworkUrl,
                                        )
                                    }
                                }
                            },
                            UnifiedActivity.GameSettingsActionItem(
                                stringResource(R.string.cloud_saves_title),
                                Icons.Outlined.CloudSync,
                            ) {
                                // Selecting this pane also makes the frame wide, because
                                // GameSettingsDialog checks for CloudSaves.
                                currentTab.value = UnifiedActivity.GameSettingsScreen.CloudSaves
                            },
                            UnifiedActivity.GameSettingsActionItem(
                                if (isCustom) {
                                    stringResource(R.string.common_ui_remove)
                                } else {
                                    stringResource(R.string.common_ui_uninstall)
                                },
                                Icons.Outlined.Delete,
                                tint = DangerRed,
                            ) {
                                // Nothing is removed here; the choice of removal path waits for
                                // the confirmation in the Uninstall pane.
                                currentTab.value = UnifiedActivity.GameSettingsScreen.Uninstall
                            },
                        ),
                )
            UnifiedActivity.GameSettingsScreen.Shortcut ->
                activity.ShortcutRemovalConfirmation(
                    message =
                        stringResource(
                            R.string.shortcuts_list_remove_game_shortcut_message,
                            app.name,
                        ),
                    onConfirm = {
                        scope.launch {
                            // Confirming hands the current pinned flag, every shared shortcut
                            // state and currentTab to refreshGogShortcutState. Any change to the
                            // pin state, the refresh key or the pane therefore comes from that
                            // call, since this lambda neither navigates nor dismisses.
                            refreshGogShortcutState(
                                hasPinnedShortcut,
                                context,
                                homeShortcutState,
                                pinnedShortcutOverride,
                                shortcutRefreshKey,
                                currentTab,
                            )
                        }
                    },
                    onBack = {
                        currentTab.value = UnifiedActivity.GameSettingsScreen.Menu
                    },
                )
            UnifiedActivity.GameSettingsScreen.CloudSaves -> {
                // Because this remember sits inside a when branch, the flag is dropped when the
                // pane leaves composition and starts again as false on return.
                val isCloudSyncOperationRunning = remember { mutableStateOf(false) }
                // The lookup runs once for these keys, and none of them change while the dialog is
                // open. A shortcut created while this pane is showing is only seen after the pane
                // is left and opened again.
                val shortcut =
                    remember(app.id, epicId, isCustom, isEpic) {
                        activity.findLibraryShortcutForGame(
                            ContainerManager(context),
                            app,
                            isCustom,
                            isEpic,
                            epicId,
                        )
                    }
                // Keyed on the shortcut's file path, so the toggle is read from the shortcut again
                // only when a different shortcut is found. A missing shortcut gives the key null.
                val cloudSyncEnabled =
                    remember(shortcut?.file?.absolutePath) {
                        mutableStateOf(activity.isShortcutCloudSyncEnabled(shortcut))
                    }
                val offlineModeEnabled =
                    remember(shortcut?.file?.absolutePath) {
                        mutableStateOf(activity.isShortcutOfflineMode(shortcut))
                    }
                // Epic is tested before custom, so the first matching kind wins.
                val source =
                    when {
                        isEpic -> GameSaveBackupManager.GameSource.EPIC
                        isCustom -> GameSaveBackupManager.GameSource.CUSTOM
                        else -> GameSaveBackupManager.GameSource.STEAM
                    }
                // Custom games fall back to their name when no save id can be derived from the shortcut
                val gameId =
                    when {
                        // For example, epicId 5 gives "5" and a Steam app.id of 440 gives "440".
                        // The save id is a string built from the store-local id.
                        isEpic -> epicId.toString()
                        isCustom -> shortcut?.let { GameSaveBackupManager.customGameId(it) } ?: app.name
                        else -> app.id.toString()
                    }
                // The label is resolved here because stringResource needs a composition, and the
                // sync that uses it runs outside the composition on an IO thread.
                val platformLabel =
                    when (source) {
                        GameSaveBackupManager.GameSource.EPIC -> stringResource(R.string.preloader_platform_epic)
                        GameSaveBackupManager.GameSource.CUSTOM -> stringResource(R.string.preloader_platform_custom)
                        else -> stringResource(R.string.preloader_platform_steam)
                    }
                CloudSavesContent(
                    activity = activity,
                    isWorking = isCloudSyncOperationRunning.value,
                    cloudSyncEnabled = cloudSyncEnabled.value,
                    offlineModeEnabled = offlineModeEnabled.value,
                    gameSource = source,
                    gameId = gameId,
                    gameName = app.name,
                    shortcut = shortcut,
                    onCloudSyncEnabledChange = { enabled ->
                        cloudSyncEnabled.value = enabled
                        activity.setShortcutCloudSyncEnabled(shortcut, enabled)
                        WinToast.show(
                            context,
                            context.getString(
                                if (enabled) R.string.cloud_sync_enabled_summary else R.string.cloud_sync_disabled_summary,
                            ),
                            Toast.LENGTH_SHORT,
                        )
                    },
                    onOfflineModeEnabledChange = { enabled ->
                        offlineModeEnabled.value = enabled
                        activity.setShortcutOfflineMode(shortcut, enabled)
                    },
                    onSyncGdrive = {
                        if (!isCloudSyncOperationRunning.value) {
                            // The flag is set before the coroutine starts, so a second tap in the
                            // meantime is ignored. The finally block clears it even if
                            // syncCloudSavesFromProvider throws, so the sync button cannot stay locked.
                            isCloudSyncOperationRunning.value = true
                            // Besides the try/finally, the same running-state object is handed to
                            // the sync function itself.
                            scope.launch(Dispatchers.IO) {
                                try {
                                    syncCloudSavesFromProvider(
                                        context,
                                        source,
                                        gameId,
                                        shortcut,
                                        platformLabel,
                                        isCloudSyncOperationRunning,
                                    )
                                } finally {
                                    isCloudSyncOperationRunning.value = false
                                }
                            }
                        }
                    },
                    cloudSyncDisableSemantics = false,
                    offlineGates = false,
                    onClose = {
                        currentTab.value = UnifiedActivity.GameSettingsScreen.Menu
                    },
                )
            }
            // The confirmation message uses activity.getString, while the button label uses
            // stringResource. Both pick the remove or uninstall wording from isCustom.
            UnifiedActivity.GameSettingsScreen.Uninstall ->
                activity.UninstallConfirmation(
                    message =
                        if (isCustom) {
                            activity.getString(R.string.library_games_remove_confirm, app.name)
                        } else {
                            activity.getString(R.string.library_games_uninstall_confirm, app.name)
                        },
                    confirmLabel = if (isCustom) stringResource(R.string.common_ui_remove) else stringResource(R.string.common_ui_uninstall),
                    onConfirm = {
                        if (isCustom) {
                            // Each of the three store paths shows either a success or a failure
                            // toast and then dismisses, so the dialog stays open until removal
                            // reports back.
                            scope.launch(Dispatchers.IO) {
                                // The shortcut is looked up again on the IO thread when the user
                                // confirms, instead of reusing a remembered one. If no shortcut is
                                // found, this counts as a failure and removeCustomGame is never
                                // called.
                                val currentShortcut = activity.findLibraryShortcutForGame(ContainerManager(context), app, isCustom, isEpic, epicId)
                                val success = currentShortcut != null && activity.removeCustomGame(currentShortcut)
                                // Toasts and dismissal are moved back to the main thread after the
                                // IO work.
                                withContext(Dispatchers.Main) {
                                    if (success) {
                                        activity.getString(R.string.library_games_game_uninstalled, app.name)
                                            .let { WinToast.show(context, it, Toast.LENGTH_SHORT) }
                                    } else {
                                        activity.getString(R.string.library_games_failed_to_uninstall)
                                            .let { WinToast.show(context, it, Toast.LENGTH_SHORT) }
                                    }
                                    onDismissRequest()
                                }
                            }
                        } else if (isEpic) {
                            scope.launch(Dispatchers.IO) {
                                // The Epic path removes the game by its store-local epicId, not by
                                // the offset app.id.
                                val success = activity.uninstallEpicGame(context, epicId)
                                withContext(Dispatchers.Main) {
                                    if (success) {
                                        activity.getString(R.string.library_games_game_uninstalled, app.name)
                                            .let { WinToast.show(context, it, Toast.LENGTH_SHORT) }
                                    } else {
                                        activity.getString(R.string.library_games_failed_to_uninstall)
                                            .let { WinToast.show(context, it, Toast.LENGTH_SHORT) }
                                    }
                                    onDismissRequest()
                                }
                            }
                        } else {
                            // The Steam path starts no coroutine of its own. Toast and dismissal
                            // happen in the callback from SteamService, whatever thread that
                            // callback arrives on.
                            SteamService.uninstallApp(app.id) { success ->
                                if (success) {
                                    activity.getString(R.string.library_games_game_uninstalled, app.name)
                                        .let { WinToast.show(context, it, Toast.LENGTH_SHORT) }
                                } else {
                                    activity.getString(R.string.library_games_failed_to_uninstall)
                                        .let { WinToast.show(context, it, Toast.LENGTH_SHORT) }
                                }
                                onDismissRequest()
                            }
                        }
                    },
                    onBack = {
                        currentTab.value = UnifiedActivity.GameSettingsScreen.Menu
                    },
                )
        }
    }
}

/**
 * The settings dialog of a Steam, Epic or custom library game (Epic ids carry
 * [UnifiedActivity.EPIC_ID_OFFSET], custom ids are negative): the menu and its panes in the dialog
 * frame. The home-shortcut state is read again each time a pane bumps the refresh key.
 */
@Composable
fun UnifiedActivity.GameSettingsDialog(app: SteamApp, onDismissRequest: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The kind is decided only by ranges of the id: ids at or above the offset are Epic, and
    // negative ids are custom.
    val isEpic = app.id >= UnifiedActivity.EPIC_ID_OFFSET
    val isCustom = app.id < 0
    // Removing the offset gives the Epic store id; for non-Epic games the value is 0 and is not
    // used.
    val epicId = if (isEpic) app.id - UnifiedActivity.EPIC_ID_OFFSET else 0
    // Starts as null and restarts when epicId changes. Its value reaches the pane only through
    // addShortcutAndReport.
    val epicArtworkUrlState = produceState<String?>(null, epicId) { epicArtworkUrl(isEpic, this@GameSettingsDialog, epicId) }
    val shortcutRefreshKey = remember { mutableStateOf(0) }
    // The producer restarts each time shortcutRefreshKey changes. Panes increment the key to have
    // the pinned state read again, and until the first result the state counts as not pinned.
    val homeShortcutState = produceState(UnifiedActivity.HomeShortcutUiState(null, false), shortcutRefreshKey.value) {
        produceHomeShortcutState(false, context, this@GameSettingsDialog, app, isCustom, isEpic, epicId, null)
    }
    // Null means no override is set, so the produced home-shortcut state decides. A non-null value
    // wins over it, which lets the displayed state change before a refresh finishes.
    val pinnedShortcutOverride = remember { mutableStateOf<Boolean?>(null) }
    // The dialog always opens on the menu. The value lives as long as this dialog stays composed.
    val currentTab = remember { mutableStateOf(UnifiedActivity.GameSettingsScreen.Menu) }
    // Remembered so the frame keeps one registry across recompositions.
    val registry = remember { PaneNavRegistry() }
    // Built again on every recomposition, so the pinned snapshot uses the latest override and
    // produced state.
    val content = GameSettingsDialogContent(
        context, this, app, isCustom, isEpic, epicId, onDismissRequest,
        pinnedShortcutOverride.value ?: homeShortcutState.value.isPinned, scope, epicArtworkUrlState,
        homeShortcutState, pinnedShortcutOverride, shortcutRefreshKey, currentTab,
    )
    // The platform's default width is turned off so that GameSettingsDialogFrame controls the
    // dialog's size.
    Dialog(onDismissRequest = onDismissRequest, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        GameSettingsDialogFrame(
            registry = registry,
            onDismissRequest = onDismissRequest,
            wide = currentTab.value == UnifiedActivity.GameSettingsScreen.CloudSaves,
            title = app.name,
        ) {
            // with(content) brings the holder's ColumnScope extension into scope inside the
            // frame's column.
            with(content) { Content() }
        }
    }
}
