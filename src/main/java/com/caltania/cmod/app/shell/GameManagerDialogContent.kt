/*
 * Renders the Steam game detail dialog by passing this object's values and state to
 * StoreGameDetailScreen and wiring the screen's callbacks to install, launch, update,
 * folder-picking and DLC-selection logic. Plain constructor values stay fixed for the life of an
 * instance, while the MutableState and SnapshotStateList fields are shared with the caller:
 * composition reads them, and the callbacks write to them. Install and launch are refused while a
 * Steam download record exists, and install, launch and update are refused without internet.
 * Otherwise the work is launched in the supplied coroutine scope.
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
import com.caltania.cmod.app.db.download.DownloadRecord
import com.caltania.cmod.app.service.NetworkMonitor
import com.caltania.cmod.feature.stores.common.StoreArtworkCache
import com.caltania.cmod.feature.stores.steam.data.SteamApp
import com.caltania.cmod.feature.stores.steam.service.SteamService
import com.caltania.cmod.shared.android.DirectoryPickerDialog
import com.caltania.cmod.shared.ui.toast.WinToast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Changing any plain Boolean, String or Long shown here needs a new instance, because only the
 * MutableState fields and the DLC list are read again on recomposition.
 */
internal class GameManagerDialogContent(
    private val app: SteamApp,
    private val context: Context,
    private val isReallyInstalled: Boolean,
    private val installPathDisplay: String,
    private val totalDownloadSize: Long,
    private val totalInstallSize: Long,
    private val availableBytes: Long,
    private val isInstallEnabled: Boolean,
    private val installActionEnabled: Boolean,
    private val customPathLabel: String,
    private val updateActionEnabled: Boolean,
    private val hasBlockingSteamDownload: Boolean,
    private val dlcItems: List<StoreDlcItem>,
    private val selectedDlcIds: SnapshotStateList<Int>,
    private val steamDownloadRecord: DownloadRecord?,
    private val onDismissRequest: () -> Unit,
    private val activeSteamDownloadText: String,
    private val scope: CoroutineScope,
    private val activity: UnifiedActivity,
    private val showWorkshopDialog: MutableState<Boolean>,
    private val updateInfo: MutableState<SteamService.SteamUpdateInfo?>,
    private val updateStatusText: MutableState<String?>,
    private val updateAvailableText: String,
    private val updateFailedText: String,
    private val noUpdateAvailableText: String,
    private val defaultPathSet: Boolean,
    private val isLoading: MutableState<Boolean>,
    private val isCheckingForUpdate: MutableState<Boolean>,
    private val isUpdateCheckCoolingDown: MutableState<Boolean>,
    private val customPath: MutableState<String?>,
    private val showCustomPathWarning: MutableState<Boolean>,
) {
    // Reading each state's value here subscribes the composition to it, so writes from callbacks
    // or the caller redraw the screen.
    @Composable
    operator fun invoke() {
        // The subtitle skips blank names and drops the publisher when it matches the developer
        // ignoring case. For example, developer "Valve" with publisher "VALVE" gives "Valve". If
        // both are blank, the subtitle is empty. The screen fills a black, square-cornered surface.
        Surface(modifier = Modifier.fillMaxSize(), shape = RectangleShape, color = Color.Black) {
        // With no update info, hasUpdate is false and the update size is 0. The DLC selection is
        // copied into an immutable set each time this recomposes. The cached update button is used
        // only when there is no download record.
        StoreGameDetailScreen(
            title = app.name,
            subtitle =
                listOfNotNull(
                    app.developer.takeIf { d -> d.isNotBlank() },
                    app.publisher.takeIf { p -> p.isNotBlank() && !p.equals(app.developer, ignoreCase = true) },
                ).joinToString(" • "),
            sourceLabel = "Steam",
            heroImageUrl = StoreArtworkCache.imageModel(context, StoreArtworkCache.steamRef(app, "hero", app.getHeroUrl())),
            isLoading = isLoading.value,
            installed = isReallyInstalled,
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
            showUpdateControls = true,
            isCheckingUpdate = isCheckingForUpdate.value,
            hasUpdate = updateInfo.value?.hasUpdate == true,
            updateDownloadSize = updateInfo.value?.downloadSize ?: 0L,
            updateStatusText = updateStatusText.value,
            updateEnabled = updateActionEnabled,
            isUpdateCheckCoolingDown = isUpdateCheckCoolingDown.value,
            showManage = false,
            showCloudSync = false,
            showVerifyUninstall = isReallyInstalled,
            showVerifyUninstallEnabled = !hasBlockingSteamDownload,
            dlcItems = dlcItems,
            selectedDlcIds = selectedDlcIds.toSet(),
            cachedUpdateButton = steamDownloadRecord == null,
            onDismissRequest = onDismissRequest,
            onInstall = {
                if (steamDownloadRecord != null) {
                    // An existing download record blocks install before the internet check runs,
                    // so this toast takes priority over the offline one.
                    WinToast.show(context, activeSteamDownloadText, Toast.LENGTH_SHORT)
                } else if (NetworkMonitor.hasInternet.value) {
                    // Connectivity is read once, at the moment of the tap. The install itself runs
                    // on the IO dispatcher.
                    scope.launch(Dispatchers.IO) {
                        // The live selection list and custom path holder are passed themselves,
                        // not snapshots of their values.
                        startInstall(dlcItems, app, selectedDlcIds, customPath, onDismissRequest)
                    }
                } else {
                    // Shown when there is no download record but the monitor reports no internet.
                    WinToast.show(context, context.getString(R.string.downloads_no_internet), Toast.LENGTH_SHORT)
                }
            },
            onCheckUpdate = { activity.startUpdateCheck(app.id, app.name) },
            onVerifyUninstall = null,
            onWorkshop = { showWorkshopDialog.value = true },
            onLaunch = {
                if (steamDownloadRecord != null) {
                    // Launching follows the same gate as installing: a download record wins first,
                    // then connectivity decides.
                    WinToast.show(context, activeSteamDownloadText, Toast.LENGTH_SHORT)
                } else if (NetworkMonitor.hasInternet.value) {
                    // No dispatcher is given, so verification runs in the scope's own context
                    // rather than on IO.
                    scope.launch {
                        activity.verifyGameAndShowProgress(app)
                    }
                } else {
                    WinToast.show(context, context.getString(R.string.downloads_no_internet), Toast.LENGTH_SHORT)
                }
            },
            onUpdate = {
                if (updateActionEnabled && updateInfo.value?.hasUpdate == true) {
                    // If the update action is disabled or the last check found no update, the tap
                    // does nothing and shows no toast.
                    if (NetworkMonitor.hasInternet.value) {
                        scope.launch(Dispatchers.IO) {
                            // The result texts and state holders are passed along so the outcome
                            // can be written back into updateInfo and updateStatusText.
                            checkForSteamUpdate(
                                app = app,
                                updateAvailableText = updateAvailableText,
                                updateFailedText = updateFailedText,
                                updateInfo = updateInfo,
                                updateStatusText = updateStatusText,
                                context = context,
                                noUpdateAvailableText = noUpdateAvailableText,
                                onDismissRequest = onDismissRequest,
                            )
                        }
                    } else {
                        WinToast.show(context, context.getString(R.string.downloads_no_internet), Toast.LENGTH_SHORT)
                    }
                }
            },
            onChooseFolder = {
                if (customPath.value == null && defaultPathSet) {
                    // Example: with defaultPathSet true and no custom path chosen yet, the first
                    // tap shows the warning instead of the picker. Once customPath holds a value,
                    // taps open the picker directly.
                    showCustomPathWarning.value = true
                } else {
                    // The picker starts at the chosen custom path, or at the service's default
                    // install path when none is set. It lists drive roots in read-only mode and
                    // stores the picked path in customPath.
                    DirectoryPickerDialog.show(
                        activity,
                        customPath.value ?: SteamService.getDefaultAppInstallPath(),
                        activity.getString(R.string.settings_content_install_directory),
                        driveRoots = activity.driveRoots(readOnly = true),
                    ) { path ->
                        customPath.value = path
                    }
                }
            },
            onToggleDlc = { id ->
                if (steamDownloadRecord == null && dlcItems.none { it.id == id && it.isInstalled }) {
                    // Toggles are ignored while a download record exists, and for any id that
                    // matches an installed DLC.
                    if (selectedDlcIds.contains(id)) {
                        selectedDlcIds.remove(id)
                    } else {
                        selectedDlcIds.add(id)
                    }
                }
            },
            onToggleAllDlc = {
                if (steamDownloadRecord == null) {
                    // Only DLC that is not yet installed takes part in select-all.
                    val installableDlc = dlcItems.filterNot { it.isInstalled }
                    // Example: uninstalled ids 10 and 11 with selection [10] gives false, so 11 is
                    // added. With [10, 11] it gives true and both are removed. An empty
                    // installable list always gives false, and the add loop then does nothing.
                    val allInstallableSelected = installableDlc.isNotEmpty() && installableDlc.all { selectedDlcIds.contains(it.id) }
                    if (allInstallableSelected) {
                        // Only installable ids are removed, so any other ids in the selection
                        // stay.
                        selectedDlcIds.removeAll(installableDlc.map { it.id }.toSet())
                    } else {
                        installableDlc.forEach { item ->
                            if (!selectedDlcIds.contains(item.id)) {
                                // The contains check keeps an id from appearing twice in the list.
                                selectedDlcIds.add(item.id)
                            }
                        }
                    }
                }
            },
        )
        }
    }
}
