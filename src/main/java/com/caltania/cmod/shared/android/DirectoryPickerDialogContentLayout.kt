/*
 * Lays out the directory picker dialog's content and its overlays inside a BoxWithConstraints,
 * sizing parts of the layout from the box's current maxWidth and maxHeight. A DisposableEffect
 * follows the view's window insets and switches the start padding when a left display cutout
 * appears. The caller owns all overlay state as MutableState values: setting one opens its
 * overlay, and the overlay's confirm or dismiss callbacks set it back to null or false. The
 * caller's content lambda receives the four computed sizes.
 */
package com.caltania.cmod.shared.android

import android.os.Build
import android.view.WindowInsets
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.caltania.cmod.R
import com.caltania.cmod.shared.ui.nav.LocalPaneNav
import com.caltania.cmod.shared.ui.nav.PaneNavRegistry
import java.io.File
import kotlinx.coroutines.Job

/**
 * Body of the directory picker's BoxWithConstraints: computes the size-dependent layout values,
 * provides the content pane navigation registry and, in manage mode, shows the file overlays.
 */
@Composable
internal fun BoxWithConstraintsScope.DirectoryPickerDialogContentLayout(
    contentRegistry: PaneNavRegistry,
    manage: Boolean,
    renameTarget: MutableState<File?>,
    showNewFolder: MutableState<Boolean>,
    deleteTarget: MutableState<File?>,
    runTarget: MutableState<File?>,
    transferProgress: MutableState<Float?>,
    transferLabel: MutableState<String?>,
    transferJob: MutableState<Job?>,
    containers: List<DirectoryPickerDialog.ManagedContainer>,
    onRunFile: ((String, Int) -> Unit)?,
    renameFile: (target: File, newName: String) -> Unit,
    createFolder: (name: String) -> Unit,
    deleteFile: (target: File) -> Unit,
    content: @Composable (
        startPadding: Dp,
        folderListMinHeight: Dp,
        entryCountMaxWidth: Dp,
        folderGridMinSize: Dp,
    ) -> Unit,
) {
    val view = LocalView.current
    // Starts false and is written from the insets listener, so a later insets dispatch recomposes
    // the dialog with the new padding.
    var hasLeftDisplayCutout by remember { mutableStateOf(false) }
    DisposableEffect(view) {
        // A cutout on the left edge needs extra start padding so content isn't hidden behind it.
        fun updateLeftDisplayCutout(insets: WindowInsets?) {
            var hasCutout = false
            // Display cutout insets exist only on API 28 and above, so older devices always get
            // the normal padding.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // Null insets or a missing cutout count as a safe inset of 0.
                val safeInsetLeft = insets?.displayCutout?.safeInsetLeft ?: 0
                if (safeInsetLeft > 0) {
                    hasCutout = true
                }
            }
            hasLeftDisplayCutout = hasCutout
        }
        // Reads the insets the view already has, so the padding is correct before any new dispatch
        // arrives.
        updateLeftDisplayCutout(view.rootWindowInsets)
        // The listener returns the same insets it received, unchanged.
        view.setOnApplyWindowInsetsListener { _, insets ->
            updateLeftDisplayCutout(insets)
            insets
        }
        // Asks for a new insets pass so the listener runs at least once after it is installed.
        view.requestApplyInsets()
        onDispose {
            // Removes the listener when the effect leaves composition or the view changes, so no
            // stale callback writes to this state.
            view.setOnApplyWindowInsetsListener(null)
        }
    }
    val startPadding =
        if (hasLeftDisplayCutout) {
            DirectoryPickerDialog.DialogCutoutStartPadding
        } else {
            DirectoryPickerDialog.DialogHorizontalPadding
        }
    // For example, maxHeight 600dp gives 288dp, and 1000dp gives 480dp, which is clamped to 420dp.
    val folderListMinHeight =
        (maxHeight * 0.48f)
            .coerceIn(240.dp, 420.dp)
    // For example, maxWidth 400dp gives 168dp, and 250dp gives 105dp, which is raised to 128dp.
    val entryCountMaxWidth =
        (maxWidth * 0.42f)
            .coerceIn(128.dp, 220.dp)
    // The range is narrow, so the 0.22 factor only matters between about 636dp and 682dp of width;
    // outside that band the size is fixed at 140dp or 150dp.
    val folderGridMinSize =
        (maxWidth * 0.22f)
            .coerceIn(140.dp, 150.dp)
    // Only the content sees this registry; the overlays below are composed outside the provider.
    CompositionLocalProvider(LocalPaneNav provides contentRegistry) {
        content(startPadding, folderListMinHeight, entryCountMaxWidth, folderGridMinSize)
    }
    // Overlays are composed after the content, so they draw on top of it and fill the whole box.
    // If several states are set, all of them show, and later ones stack above earlier ones.
    if (manage) {
        // Confirming a rename calls renameFile first, then clears the target to close the overlay.
        renameTarget.value?.let { target ->
            DirectoryPickerDialog.TextInputOverlay(
                modifier = Modifier.matchParentSize(),
                title = DirectoryPickerDialog.activityString(R.string.common_ui_rename),
                initialValue = target.name,
                confirmLabel = DirectoryPickerDialog.activityString(R.string.common_ui_rename),
                onConfirm = { newName ->
                    renameFile(target, newName)
                    renameTarget.value = null
                },
                onDismiss = { renameTarget.value = null },
            )
        }
        // This overlay starts with an empty name.
        if (showNewFolder.value) {
            DirectoryPickerDialog.TextInputOverlay(
                modifier = Modifier.matchParentSize(),
                title = DirectoryPickerDialog.activityString(R.string.file_manager_new_folder),
                initialValue = "",
                confirmLabel = DirectoryPickerDialog.activityString(R.string.file_manager_create),
                onConfirm = {
                    createFolder(it)
                    showNewFolder.value = false
                },
                onDismiss = { showNewFolder.value = false },
            )
        }
        // Deletion waits for this confirmation; deleteFile runs only from onConfirm.
        deleteTarget.value?.let { target ->
            DirectoryPickerDialog.ConfirmOverlay(
                modifier = Modifier.matchParentSize(),
                title = DirectoryPickerDialog.activityString(R.string.file_manager_delete),
                message = DirectoryPickerDialog.activityString(R.string.file_manager_delete_confirm, target.name),
                confirmLabel = DirectoryPickerDialog.activityString(R.string.file_manager_delete),
                onConfirm = {
                    deleteFile(target)
                    deleteTarget.value = null
                },
                onDismiss = { deleteTarget.value = null },
            )
        }
        // When onRunFile is null, picking a container just closes the overlay without running
        // anything.
        runTarget.value?.let { target ->
            DirectoryPickerDialog.ContainerPickerOverlay(
                modifier = Modifier.matchParentSize(),
                containers = containers,
                onRunFile = { id ->
                    onRunFile?.invoke(target.absolutePath, id)
                    runTarget.value = null
                },
                onDismiss = { runTarget.value = null },
            )
        }
        // Cancel only cancels the job. The overlay stays open until transferProgress is set back
        // to null.
        transferProgress.value?.let { progress ->
            DirectoryPickerDialog.TransferProgressOverlay(
                modifier = Modifier.matchParentSize(),
                label = transferLabel.value,
                progress = progress,
                onCancel = { transferJob.value?.cancel() },
            )
        }
    }
}
