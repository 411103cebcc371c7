/*
 * Builds the stat chips for a flow row in the store game detail header from values fixed at
 * construction. A caller creates one instance with the current loading, install, update and size
 * state. It then calls invoke from inside a FlowRow content block, passing its FlowRowScope.
 * Exactly one of three branches runs per call, and every byte size is shown through
 * StorageUtils.formatBinarySize.
 */
package com.caltania.cmod.app.shell

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material.icons.outlined.Storage
import androidx.compose.material.icons.outlined.SystemUpdate
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caltania.cmod.R
import com.caltania.cmod.shared.io.StorageUtils

/**
 * Stat chips of the detail header: a loading row, the install path and update size when
 * installed, or the download, size and free-space chips otherwise.
 */
@OptIn(ExperimentalLayoutApi::class)
internal class FlowRowContent(
    private val isLoading: Boolean,
    private val isInstalled: Boolean,
    private val installPathDisplay: String,
    private val isUpdateAvailable: Boolean,
    private val updateDownloadSize: Long,
    private val downloadSize: Long,
    private val installSize: Long,
    private val isInstallEnabled: Boolean,
    private val availableBytes: Long,
    private val showCustomPath: Boolean,
    private val customPathLabel: String,
    private val onCustomPath: () -> Unit
) {
    /**
     * Makes the given FlowRowScope the receiver so the chips land in the caller's flow row.
     * Nothing is remembered between calls, so the output changes only when a new instance is built
     * with new values.
     */
    @Composable
    fun invoke(scope: FlowRowScope) {
        with(scope) {
            // Loading wins over every other flag. With isLoading and isInstalled both true, only
            // the 20 dp spinner and the loading text appear.
            if (isLoading) {
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(modifier = Modifier.size(20.dp), color = StoreAccent, strokeWidth = 2.dp)
                    Text(text = stringResource(R.string.common_ui_loading), color = StoreTextSecondary, fontSize = 12.sp)
                }
            } else if (isInstalled) {
                StoreStatChip(Icons.Outlined.Storage, stringResource(R.string.library_games_install_path), installPathDisplay)
                // The update chip needs both the flag and a positive size. An available update
                // with updateDownloadSize of 0 shows only the install path chip.
                if (isUpdateAvailable && updateDownloadSize > 0L) {
                    StoreStatChip(Icons.Outlined.SystemUpdate, stringResource(R.string.store_game_update), StorageUtils.formatBinarySize(updateDownloadSize))
                }
            } else {
                // Each chip in this branch is dropped on its own when its value is zero or
                // negative. With downloadSize 0 and installSize 500, the download chip is skipped
                // and the size chip still appears.
                if (downloadSize > 0L) {
                    StoreStatChip(Icons.Outlined.Download, stringResource(R.string.common_ui_download), StorageUtils.formatBinarySize(downloadSize))
                }
                if (installSize > 0L) {
                    // The tint is null while install is enabled and StoreDanger otherwise. The
                    // free-space chip below uses the same test, so both switch to the danger color
                    // together.
                    StoreStatChip(Icons.Outlined.Storage, stringResource(R.string.common_ui_size), StorageUtils.formatBinarySize(installSize), if (isInstallEnabled) null else StoreDanger)
                }
                if (availableBytes > 0L) {
                    StoreStatChip(Icons.Outlined.Folder, stringResource(R.string.common_ui_available), StorageUtils.formatBinarySize(availableBytes), if (isInstallEnabled) null else StoreDanger)
                }
                // The custom path action always comes last and depends only on showCustomPath, not
                // on any size being known.
                if (showCustomPath) {
                    StoreActionChip(Icons.Outlined.Folder, customPathLabel, onCustomPath)
                }
            }
        }
    }
}
