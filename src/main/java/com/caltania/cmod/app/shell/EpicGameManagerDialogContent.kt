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
import com.caltania.cmod.feature.stores.epic.data.EpicGame
import com.caltania.cmod.feature.stores.epic.service.EpicUpdateInfo
import kotlinx.coroutines.CoroutineScope

/**
 * Full-screen, square-cornered black surface around the manager body. Every argument goes to the
 * body unchanged, so the only logic this layer adds is the surface styling.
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
    updateStatusText: MutableState<String>,
    updateInfo: MutableState<EpicUpdateInfo?>,
    updateAvailableText: String,
    updateFailedText: String,
    noUpdateAvailableText: String,
    activity: UnifiedActivity,
    defaultPathSet: Boolean,
    isLoading: MutableState<Boolean>,
    customPath: MutableState<String>,
    showCustomPathWarning: MutableState<Boolean>,
) {
    Surface(
        modifier = Modifier.fillMaxSize(),
        shape = RectangleShape,
        color = Color.Black,
    ) {
        // The MutableState and SnapshotStateList arguments are shared objects, not copies. Writes
        // the body makes to loading, custom path, warning, update status, update info or DLC
        // selection show up in whoever created them and trigger their recomposition.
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
        )
    }
}
