package com.caltania.cmod.app.shell

import android.content.Context
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import com.caltania.cmod.app.db.download.DownloadRecord
import com.caltania.cmod.feature.stores.steam.data.SteamApp
import com.caltania.cmod.feature.stores.steam.service.SteamService
import kotlinx.coroutines.CoroutineScope

/**
 * Holds everything the game manager dialog needs and hands it to GameManagerDialogContentBody
 * unchanged. The MutableState and SnapshotStateList values are the caller's own objects, so writes
 * made through them change the caller's state.
 */
private class GameManagerDialogContent(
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
    private val isLoading: MutableState<Boolean?>,
    private val isCheckingForUpdate: MutableState<Boolean?>,
    private val isUpdateCheckCoolingDown: MutableState<Boolean?>,
    private val customPath: MutableState<String?>,
    private val showCustomPathWarning: MutableState<Boolean?>,
) {
    // As an operator, invoke lets an instance be called like a composable function:
    // GameManagerDialogContent(...)().
    @Composable operator fun invoke() {
        // Full-size, square-cornered black surface, so the dialog body draws over an opaque
        // backdrop.
        Surface(
            modifier = Modifier.fillMaxSize(),
            shape = RectangleShape,
            color = Color.Black,
        ) {
            // Every constructor value is forwarded by the same name. A new parameter must be added
            // to the constructor, here and to the body's signature.
            GameManagerDialogContentBody(
                app = app,
                context = context,
                isReallyInstalled = isReallyInstalled,
                installPathDisplay = installPathDisplay,
                totalDownloadSize = totalDownloadSize,
                totalInstallSize = totalInstallSize,
                availableBytes = availableBytes,
                isInstallEnabled = isInstallEnabled,
                installActionEnabled = installActionEnabled,
                customPathLabel = customPathLabel,
                updateActionEnabled = updateActionEnabled,
                hasBlockingSteamDownload = hasBlockingSteamDownload,
                dlcItems = dlcItems,
                selectedDlcIds = selectedDlcIds,
                steamDownloadRecord = steamDownloadRecord,
                onDismissRequest = onDismissRequest,
                activeSteamDownloadText = activeSteamDownloadText,
                scope = scope,
                activity = activity,
                showWorkshopDialog = showWorkshopDialog,
                updateInfo = updateInfo,
                updateStatusText = updateStatusText,
                updateAvailableText = updateAvailableText,
                updateFailedText = updateFailedText,
                noUpdateAvailableText = noUpdateAvailableText,
                defaultPathSet = defaultPathSet,
                isLoading = isLoading,
                isCheckingForUpdate = isCheckingForUpdate,
                isUpdateCheckCoolingDown = isUpdateCheckCoolingDown,
                customPath = customPath,
                showCustomPathWarning = showCustomPathWarning,
            )
        }
    }
}
