/*
 * Renders the Epic game detail dialog: a full-screen black Surface hosts
 * EpicGameManagerDialogBody, which maps the game's data and the caller's state onto
 * StoreGameDetailScreen and turns that screen's callbacks into Epic service and activity calls.
 * The caller owns the MutableState and SnapshotStateList values. The body reads them to render,
 * writes back the selected DLC ids and the custom install path, and passes the update-state
 * holders on to the activity methods it launches. Install, the update check and onLaunch first
 * refuse with a toast while a blocking Epic download is active, then require
 * NetworkMonitor.hasInternet. Coroutine work runs in the caller-supplied scope, so cancelling that
 * scope cancels it.
 */
package com.caltania.cmod.app.shell

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import com.caltania.cmod.R
import com.caltania.cmod.app.service.NetworkMonitor
import com.caltania.cmod.feature.stores.common.StoreArtworkCache
import com.caltania.cmod.feature.stores.epic.data.EpicGame
import com.caltania.cmod.feature.stores.epic.service.EpicConstants
import com.caltania.cmod.feature.stores.epic.service.EpicService
import com.caltania.cmod.feature.stores.epic.service.EpicUpdateInfo
import com.caltania.cmod.shared.android.DirectoryPickerDialog
import com.caltania.cmod.shared.ui.toast.WinToast
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Only adds a full-screen black Surface with square corners around the body. Every argument is
 * forwarded unchanged and by name, because the body's constructor lists them in a different order.
 */
@Composable
internal fun EpicGameManagerDialogContent(
    app: EpicGame,
    context: Context,
    hasBlockingEpicDownload: Boolean,
    selectedDlcIds: SnapshotStateList<Int>,
    installed: Boolean,
    installPathDisplay: String,
    totalDownloadSize: Long,
    totalInstallSize: Long,
    availableBytes: Long,
    isInstallEnabled: Boolean,
    installActionEnabled: Boolean,
    customPathLabel: String,
    updateActionEnabled: Boolean,
    dlcItems: List<StoreDlcItem>,
    onDismissRequest: () -> Unit,
    activeEpicDownloadText: String,
    scope: CoroutineScope,
    isCheckingForUpdate: MutableState<Boolean>,
    updateStatusText: MutableState<String?>,
    updateInfo: MutableState<EpicUpdateInfo?>,
    updateAvailableText: String,
    updateFailedText: String,
    noUpdateAvailableText: String,
    activity: UnifiedActivity,
    defaultPathSet: Boolean,
    isLoading: MutableState<Boolean>,
    customPath: MutableState<String?>,
    showCustomPathWarning: MutableState<Boolean>,
) {
    Surface(
        modifier = Modifier.fillMaxSize(),
        shape = RectangleShape,
        color = Color.Black,
    ) {
        EpicGameManagerDialogBody(
            app = app,
            context = context,
            hasBlockingEpicDownload = hasBlockingEpicDownload,
            selectedDlcIds = selectedDlcIds,
            installed = installed,
            installPathDisplay = installPathDisplay,
            totalDownloadSize = totalDownloadSize,
            totalInstallSize = totalInstallSize,
            availableBytes = availableBytes,
            isInstallEnabled = isInstallEnabled,
            installActionEnabled = installActionEnabled,
            customPathLabel = customPathLabel,
            updateActionEnabled = updateActionEnabled,
            dlcItems = dlcItems,
            onDismissRequest = onDismissRequest,
            activeEpicDownloadText = activeEpicDownloadText,
            scope = scope,
            isCheckingForUpdate = isCheckingForUpdate,
            updateStatusText = updateStatusText,
            updateInfo = updateInfo,
            updateAvailableText = updateAvailableText,
            updateFailedText = updateFailedText,
            noUpdateAvailableText = noUpdateAvailableText,
            activity = activity,
            defaultPathSet = defaultPathSet,
            isLoading = isLoading,
            customPath = customPath,
            showCustomPathWarning = showCustomPathWarning,
        ).Content()
    }
}

/**
 * Holds all dialog inputs as one value so that Content can be called on it. The MutableState and
 * SnapshotStateList fields are the caller's own holders, so writes made here reach the caller and
 * any composable that reads them.
 */
internal data class EpicGameManagerDialogBody(
    private val app: EpicGame,
    private val context: Context,
    private val installed: Boolean,
    private val installPathDisplay: String,
    private val totalDownloadSize: Long,
    private val totalInstallSize: Long,
    private val availableBytes: Long,
    private val isInstallEnabled: Boolean,
    private val installActionEnabled: Boolean,
    private val customPathLabel: String,
    private val hasBlockingEpicDownload: Boolean,
    private val activeEpicDownloadText: String,
    private val updateActionEnabled: Boolean,
    private val dlcItems: List<StoreDlcItem>,
    private val noUpdateAvailableText: String,
    private val defaultPathSet: Boolean,
    private val updateAvailableText: String,
    private val updateFailedText: String,
    private val activity: UnifiedActivity,
    private val scope: CoroutineScope,
    private val selectedDlcIds: SnapshotStateList<Int>,
    private val isLoading: MutableState<Boolean>,
    private val customPath: MutableState<String?>,
    private val showCustomPathWarning: MutableState<Boolean>,
    private val isCheckingForUpdate: MutableState<Boolean>,
    private val updateInfo: MutableState<EpicUpdateInfo?>,
    private val updateStatusText: MutableState<String?>,
    private val onDismissRequest: () -> Unit,
) {
    @Composable
    fun Content() {
        val app = app
        val context = context
        // Resolved from the game's hero artwork reference on each recomposition of Content and
        // passed to the screen as heroImageUrl.
        val heroImageUrl = StoreArtworkCache.imageModel(context, StoreArtworkCache.epicHeroRef(app))
        val hasBlockingEpicDownload = hasBlockingEpicDownload
        val selectedDlcIds = selectedDlcIds
        val isLoading = isLoading
        val installed = installed
        // The subtitle joins developer and publisher with a bullet, dropping blank values and any
        // publisher that equals the developer when case is ignored. For example, developer
        // "Studio" with publisher "STUDIO" gives "Studio", a blank developer with publisher "Pub"
        // gives "Pub", and two blanks give an empty string. Update controls and verify/uninstall
        // appear only when installed, a null updateInfo counts as no update, and selectedDlcIds is
        // passed as a set copied at this recomposition.
        StoreGameDetailScreen(
            title = app.title,
            subtitle =
                listOfNotNull(
                    app.developer.ifBlank { null },
                    app.publisher.takeIf { it.isNotBlank() && !it.equals(app.developer, ignoreCase = true) },
                ).joinToString(" • "),
            sourceLabel = "Epic Games",
            heroImageUrl = heroImageUrl,
            isLoading = isLoading.value,
            installed = installed,
            installPathDisplay = installPathDisplay,
            downloadSize = totalDownloadSize,
            installSize = totalInstallSize,
            availableBytes = availableBytes,
            installEnabled = isInstallEnabled,
            installActionEnabled = installActionEnabled,
            useCustomPathText = customPathLabel,
            showDownload = true,
            showUpdate = false,
            showUpdateSettings = false,
            showUpdateControls = installed,
            isCheckingUpdate = isCheckingForUpdate.value,
            hasUpdate = updateInfo.value?.hasUpdate == true,
            updateDownloadSize = updateInfo.value?.downloadSize ?: 0L,
            updateStatusText = updateStatusText.value,
            updateEnabled = updateActionEnabled,
            showManage = false,
            showCloudSync = false,
            showVerifyUninstall = installed,
            showVerifyUninstallEnabled = !hasBlockingEpicDownload,
            dlcItems = dlcItems,
            selectedDlcIds = selectedDlcIds.toSet(),
            cachedUpdateButton = installActionEnabled,
            onDismissRequest = onDismissRequest,
            onInstall = {
                if (hasBlockingEpicDownload) {
                    WinToast.show(context, activeEpicDownloadText, Toast.LENGTH_SHORT)
                    // The labelled return leaves only this click lambda, so no download starts and
                    // the dialog stays open while another Epic download blocks.
                    return@StoreGameDetailScreen
                }
                val installDir =
                    customPath.value?.let {
                        // Strip characters that are not safe in a folder name
                        val folderName =
                            app.title
                                .replace(Regex("[^a-zA-Z0-9 \\-_]"), "")
                                .trim()
                                .ifEmpty { app.appName }
                        // Example: custom directory D and title "Foo: Bar!" give D/Foo Bar. A
                        // title with no ASCII letters, digits, spaces, hyphens or underscores
                        // trims to empty and falls back to appName. Without a custom path, the
                        // folder comes from EpicConstants.getGameInstallPath and the title is not
                        // cleaned.
                        File(it, folderName).absolutePath
                    } ?: EpicConstants.getGameInstallPath(
                        context,
                        app.appName,
                    )
                if (NetworkMonitor.hasInternet.value) {
                    // The DLC selection is copied into a plain list at click time, and the
                    // language argument is always "en-US".
                    EpicService.downloadGame(context, app.id, selectedDlcIds.toList(), installDir, "en-US")
                    // The dialog is dismissed only after the download request is made; the offline
                    // branch below shows a toast and leaves the dialog open.
                    onDismissRequest()
                } else {
                    WinToast.show(context, context.getString(R.string.downloads_no_internet), Toast.LENGTH_SHORT)
                }
            },
            onCheckUpdate = {
                if (hasBlockingEpicDownload) {
                    WinToast.show(context, activeEpicDownloadText, Toast.LENGTH_SHORT)
                    return@StoreGameDetailScreen
                }
                if (NetworkMonitor.hasInternet.value) {
                    // checkEpicUpdate receives the update MutableStates themselves, so it can
                    // write progress, result and status text into them. Those values feed
                    // isCheckingUpdate, hasUpdate, updateDownloadSize and updateStatusText above
                    // on the next recomposition.
                    scope.launch {
                        activity.checkEpicUpdate(
                            isCheckingForUpdate,
                            updateStatusText,
                            updateInfo,
                            app,
                            context,
                            updateAvailableText,
                            updateFailedText,
                            noUpdateAvailableText,
                        )
                    }
                } else {
                    WinToast.show(context, context.getString(R.string.downloads_no_internet), Toast.LENGTH_SHORT)
                }
            },
            onVerifyUninstall = null,
            onLaunch = {
                if (hasBlockingEpicDownload) {
                    WinToast.show(context, activeEpicDownloadText, Toast.LENGTH_SHORT)
                } else if (NetworkMonitor.hasInternet.value) {
                    scope.launch {
                        activity.verifyEpicGameFiles(
                            app,
                            context,
                            activeEpicDownloadText,
                        )
                    }
                } else {
                    WinToast.show(context, context.getString(R.string.downloads_no_internet), Toast.LENGTH_SHORT)
                }
            },
            onUpdate = {
                val info = updateInfo.value
                if (updateActionEnabled && info != null && info.hasUpdate) {
                    // updateInfo is read at click time. When updates are disabled or no update is
                    // recorded, the click does nothing and shows no toast; the network check runs
                    // only after both conditions pass.
                    if (NetworkMonitor.hasInternet.value) {
                        scope.launch {
                            // Unlike install, this lambda does not dismiss the dialog itself;
                            // onDismissRequest is handed to updateEpicGame instead.
                            activity.updateEpicGame(
                                onDismissRequest,
                                context,
                                app,
                                updateInfo,
                                updateStatusText,
                                updateAvailableText,
                                updateFailedText,
                                noUpdateAvailableText,
                                activeEpicDownloadText,
                            )
                        }
                    } else {
                        WinToast.show(context, context.getString(R.string.downloads_no_internet), Toast.LENGTH_SHORT)
                    }
                }
            },
            onManageCloudSync = {
                scope.launch(Dispatchers.IO) { uninstallEpicGame(context, app, activity, onDismissRequest) }
            },
            onSyncCloudSaves = {
                scope.launch(Dispatchers.IO) { syncEpicCloudSaves(context, app) }
                onDismissRequest()
                WinToast.show(context, context.getString(R.string.google_cloud_sync_started), Toast.LENGTH_SHORT)
            },
            onChooseFolder = {
                if (customPath.value == null && defaultPathSet) {
                    // When no folder has been chosen yet but a default install path is configured,
                    // only the warning flag is set, and this click does not open the picker.
                    showCustomPathWarning.value = true
                } else {
                    // The picker opens at the custom folder if one was chosen, otherwise at the
                    // default install path for this game's appName.
                    val currentPath = customPath.value ?: EpicConstants.getGameInstallPath(context, app.appName)
                    // The chosen directory is stored in customPath, which onInstall reads to build
                    // the install folder and which the caller also holds.
                    DirectoryPickerDialog.show(
                        activity,
                        currentPath,
                        activity.getString(R.string.settings_content_install_directory),
                        false,
                        0f,
                        false,
                        activity.driveRoots(true),
                    ) { chosen ->
                        customPath.value = chosen
                    }
                }
            },
            onToggleDlc = { id ->
                if (selectedDlcIds.contains(id)) {
                    // Toggles one id. Because the list is checked before adding, each id appears
                    // at most once as long as every write goes through these handlers.
                    selectedDlcIds.remove(id)
                } else {
                    selectedDlcIds.add(id)
                }
            },
            onToggleAllDlc = {
                val allSelected = dlcItems.isNotEmpty() && dlcItems.all { selectedDlcIds.contains(it.id) }
                if (allSelected) {
                    // Example: with DLC ids 1, 2 and 3 all selected, the click clears the
                    // selection, which also drops any selected ids that are not in dlcItems. An
                    // empty dlcItems never counts as all selected, so the click then changes
                    // nothing.
                    selectedDlcIds.clear()
                } else {
                    // With only id 1 selected, this adds 2 and 3. The contains check keeps the
                    // list free of duplicates.
                    dlcItems.forEach { dlc -> if (!selectedDlcIds.contains(dlc.id)) selectedDlcIds.add(dlc.id) }
                }
            },
        )
    }
}
