/*
 * Holds a fixed set of dialog values and Compose state holders, and when invoked as a composable
 * draws a full-screen black surface with the GOG manager dialog content inside it. Every
 * constructor field is passed unchanged to `GOGGameManagerDialogContent`, so this class adds only
 * the surrounding surface. The `MutableState` and `SnapshotStateList` fields are the caller's own
 * holders, so anything the content writes to them (loading flag, custom path, update status, DLC
 * selection) is seen by the caller and triggers recomposition there. Plain values such as sizes
 * and enabled flags are fixed when the instance is built, so new values need a new instance.
 */
package com.caltania.cmod.app.shell

import android.content.Context
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import com.caltania.cmod.feature.stores.gog.data.GOGGame
import com.caltania.cmod.feature.stores.gog.service.GOGUpdateInfo
import kotlinx.coroutines.CoroutineScope

/**
 * Full-screen black surface hosting the content of `GOGGameManagerDialog`.
 */
internal class GogManagerDialogSurface(
    private val app: GOGGame,
    private val context: Context,
    private val installPathDisplay: String,
    private val hasBlockingGogDownload: Boolean,
    private val selectedDlcIds: SnapshotStateList<Int>,
    private val installed: Boolean,
    private val totalDownloadSize: Long,
    private val totalInstallSize: Long,
    private val availableBytes: Long,
    private val isInstallEnabled: Boolean,
    private val installActionEnabled: Boolean,
    private val customPathLabel: String,
    private val gogUpdateActionEnabled: Boolean,
    private val dlcItems: List<StoreDlcItem>,
    private val onDismissRequest: () -> Unit,
    private val activity: UnifiedActivity,
    private val activeGogDownloadText: String,
    private val scope: CoroutineScope,
    private val isCheckingForGogUpdate: MutableState<Boolean>,
    private val gogUpdateStatusText: MutableState<String?>,
    private val gogUpdateInfo: MutableState<GOGUpdateInfo?>,
    private val gogUpdateAvailableText: String,
    private val gogUpdateFailedText: String,
    private val gogNoUpdateAvailableText: String,
    private val defaultPathSet: Boolean,
    private val isLoading: MutableState<Boolean>,
    private val customPath: MutableState<String?>,
    private val showCustomPathWarning: MutableState<Boolean>,
) {

    /**
     * The `invoke` operator lets an instance be called like a composable function; it must be
     * called from inside a composition.
     */
    @Composable
    operator fun invoke() {
        // `fillMaxSize` with `RectangleShape` makes the black background cover the whole available
        // area with square corners.
        Surface(
            modifier = Modifier
                .fillMaxSize(),
            shape = RectangleShape,
            color = Color.Black,
        ) {
            // The content object is built anew each time this block recomposes and is then invoked
            // in place with the current composer, so it renders inside the surface. A field added
            // to this class must also be added to this call.
            GOGGameManagerDialogContent(
                app = app,
                context = context,
                installPathDisplay = installPathDisplay,
                hasBlockingGogDownload = hasBlockingGogDownload,
                selectedDlcIds = selectedDlcIds,
                installed = installed,
                totalDownloadSize = totalDownloadSize,
                totalInstallSize = totalInstallSize,
                availableBytes = availableBytes,
                isInstallEnabled = isInstallEnabled,
                installActionEnabled = installActionEnabled,
                customPathLabel = customPathLabel,
                gogUpdateActionEnabled = gogUpdateActionEnabled,
                dlcItems = dlcItems,
                onDismissRequest = onDismissRequest,
                activity = activity,
                activeGogDownloadText = activeGogDownloadText,
                scope = scope,
                isCheckingForGogUpdate = isCheckingForGogUpdate,
                gogUpdateStatusText = gogUpdateStatusText,
                gogUpdateInfo = gogUpdateInfo,
                gogUpdateAvailableText = gogUpdateAvailableText,
                gogUpdateFailedText = gogUpdateFailedText,
                gogNoUpdateAvailableText = gogNoUpdateAvailableText,
                defaultPathSet = defaultPathSet,
                isLoading = isLoading,
                customPath = customPath,
                showCustomPathWarning = showCustomPathWarning,
            ).invoke(currentComposer, 0)
        }
    }
}
