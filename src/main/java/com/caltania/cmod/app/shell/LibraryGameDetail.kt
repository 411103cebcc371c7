package com.caltania.cmod.app.shell

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CloudSync
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material.icons.outlined.EmojiEvents
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material.icons.outlined.Save
import androidx.compose.material.icons.outlined.Upload
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.caltania.cmod.R
import com.caltania.cmod.feature.settings.SavesPopupConfirmationContent
import com.caltania.cmod.feature.stores.gog.data.GOGGame
import com.caltania.cmod.feature.stores.steam.data.SteamApp
import com.caltania.cmod.runtime.container.ContainerManager
import com.caltania.cmod.shared.ui.nav.PaneNavRegistry
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * A library game's detail popup: its name over Play, Cloud saves and Save management, whose import
 * and export each ask first, then take a zip through the system's document picker; a Steam game's
 * has Achievements too, whose screen its back closes. A GOG game comes with its [gogGame]; Epic ids
 * carry [UnifiedActivity.EPIC_ID_OFFSET], negative ids are custom games.
 */
@Composable
fun UnifiedActivity.LibraryGameDetail(app: SteamApp, gogGame: GOGGame?, onDismissRequest: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val isGog = gogGame != null
    val isEpic = app.id >= UnifiedActivity.EPIC_ID_OFFSET
    // Negative ids are custom games; GOG pseudo ids are positive (see UnifiedActivity.gogPseudoId).
    val isCustom = app.id < 0 && !isGog
    val epicId = if (isEpic) app.id - UnifiedActivity.EPIC_ID_OFFSET else 0
    val currentScreen = remember { mutableStateOf(UnifiedActivity.LibraryDetailScreen.Main) }
    val activePopup = remember { mutableStateOf<UnifiedActivity.LibraryDetailPopup?>(null) }
    val closePopup: () -> Unit = { activePopup.value = null }
    val showAchievements = remember { mutableStateOf(false) }
    if (showAchievements.value) {
        Dialog(
            onDismissRequest = { showAchievements.value = false },
            properties = DialogProperties(usePlatformDefaultWidth = false),
        ) {
            AchievementsContent(app, showAchievements)
        }
    }
    // The pickers answer here; a cancelled pick closes the popup that asked.
    val importLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri == null) {
            closePopup()
        } else {
            scope.launch(Dispatchers.IO) {
                importGameSaves(context, uri, this@LibraryGameDetail, app, isCustom, isEpic, epicId, closePopup)
                // A failed import only tells so: its popup closes as well.
                withContext(Dispatchers.Main) { closePopup() }
            }
        }
    }
    val exportLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/zip"),
    ) { uri ->
        if (uri == null) {
            closePopup()
        } else {
            scope.launch(Dispatchers.IO) {
                runSaveExport(context, uri, this@LibraryGameDetail, app, isCustom, isEpic, epicId)
                withContext(Dispatchers.Main) { closePopup() }
            }
        }
    }
    when (activePopup.value) {
        UnifiedActivity.LibraryDetailPopup.CloudSaves ->
            Dialog(onDismissRequest = closePopup, properties = DialogProperties(usePlatformDefaultWidth = false)) {
                GameSettingsDialogFrame(
                    registry = remember { PaneNavRegistry() },
                    onDismissRequest = closePopup,
                    wide = true,
                    title = app.name,
                ) {
                    LibraryGameDetailCloudSavesContent(
                        UnifiedActivity.LibraryDetailPopup.CloudSaves, isGog, isEpic, isCustom, app, gogGame, epicId,
                        this@LibraryGameDetail, context, scope, activePopup,
                    )(this)
                }
            }
        UnifiedActivity.LibraryDetailPopup.ImportSaves ->
            SavesPopupConfirmationContent(
                title = stringResource(R.string.saves_import_warning_title),
                message = stringResource(R.string.saves_import_warning_body),
                confirmLabel = stringResource(R.string.common_ui_import),
                onConfirm = { importLauncher.launch(arrayOf("application/zip")) },
                dismiss = closePopup,
                progressLabel = stringResource(R.string.common_ui_loading),
            )
        UnifiedActivity.LibraryDetailPopup.ExportSaves ->
            SavesPopupConfirmationContent(
                title = stringResource(R.string.saves_export_warning_title),
                message = stringResource(R.string.saves_export_warning_body),
                confirmLabel = stringResource(R.string.common_ui_export),
                onConfirm = { exportLauncher.launch("${app.name}.zip") },
                dismiss = closePopup,
                progressLabel = stringResource(R.string.common_ui_loading),
            )
        // The detail itself shows while none of its popups does.
        null ->
            Dialog(
                onDismissRequest = onDismissRequest,
                properties = DialogProperties(usePlatformDefaultWidth = false),
            ) {
                GameSettingsDialogFrame(
                    registry = remember { PaneNavRegistry() },
                    onDismissRequest = onDismissRequest,
                    title = app.name,
                ) {
                    GameSettingsActionGrid(
                        when (currentScreen.value) {
                            UnifiedActivity.LibraryDetailScreen.Main -> listOf(
                                UnifiedActivity.GameSettingsActionItem(
                                    stringResource(R.string.library_games_play),
                                    Icons.Outlined.PlayArrow,
                                ) {
                                    // Launches as the controller's A key does for this entry.
                                    val containerManager = ContainerManager(context)
                                    when {
                                        gogGame != null -> launchGogGame(context, containerManager, gogGame)
                                        isCustom -> launchCustomGame(context, containerManager, app.name)
                                        // Epic ids go on from here to launchEpicGame.
                                        else -> launchSteamGame(context, containerManager, app)
                                    }
                                    onDismissRequest()
                                },
                                UnifiedActivity.GameSettingsActionItem(
                                    stringResource(R.string.cloud_saves_title),
                                    Icons.Outlined.CloudSync,
                                ) {
                                    activePopup.value = UnifiedActivity.LibraryDetailPopup.CloudSaves
                                },
                                UnifiedActivity.GameSettingsActionItem(
                                    stringResource(R.string.library_games_save_management),
                                    Icons.Outlined.Save,
                                ) {
                                    currentScreen.value = UnifiedActivity.LibraryDetailScreen.SaveManagement
                                },
                            ) + listOfNotNull(
                                UnifiedActivity.GameSettingsActionItem(
                                    stringResource(R.string.steam_achievements_title),
                                    Icons.Outlined.EmojiEvents,
                                ) {
                                    showAchievements.value = true
                                }.takeIf { !isGog && !isEpic && !isCustom },
                            )
                            UnifiedActivity.LibraryDetailScreen.SaveManagement -> listOf(
                                UnifiedActivity.GameSettingsActionItem(
                                    stringResource(R.string.saves_import_warning_title),
                                    Icons.Outlined.Download,
                                ) {
                                    activePopup.value = UnifiedActivity.LibraryDetailPopup.ImportSaves
                                },
                                UnifiedActivity.GameSettingsActionItem(
                                    stringResource(R.string.saves_export_warning_title),
                                    Icons.Outlined.Upload,
                                ) {
                                    activePopup.value = UnifiedActivity.LibraryDetailPopup.ExportSaves
                                },
                            )
                        },
                    )
                }
            }
    }
}
