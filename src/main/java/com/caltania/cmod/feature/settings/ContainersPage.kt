/*
 * Shows the containers settings page: a grid of cards built by ContainersScreenBoxContent from a
 * snapshot of ContainerManager's list, with each card action passed back up as a callback. Most
 * actions only set a piece of remembered state (adding, pendingDuplicate, pendingRemoval,
 * storageInfo, installingComponents). The dialogs at the end of ContainersPage are drawn from that
 * state, so closing a dialog means clearing its value. Changes go through the manager, then
 * reload() copies its list into state again. Storage measuring, duplication and removal run on
 * Dispatchers.IO inside the page's coroutine scope, and the state is updated back on the
 * composition's side.
 */
package com.caltania.cmod.feature.settings

import android.content.Context
import android.content.Intent
import android.os.StatFs
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.neverEqualPolicy
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caltania.cmod.R
import com.caltania.cmod.app.shell.UnifiedActivity
import com.caltania.cmod.feature.stores.steam.Accent
import com.caltania.cmod.feature.stores.steam.CardBorder
import com.caltania.cmod.feature.stores.steam.CardDark
import com.caltania.cmod.feature.stores.steam.DangerRed
import com.caltania.cmod.feature.stores.steam.TextPrimary
import com.caltania.cmod.feature.stores.steam.TextSecondary
import com.caltania.cmod.runtime.container.Container
import com.caltania.cmod.runtime.container.ContainerManager
import com.caltania.cmod.shared.io.StorageUtils
import com.caltania.cmod.shared.ui.dialog.PopupDialog
import com.caltania.cmod.shared.ui.focus.rememberSettingsContentNav
import com.caltania.cmod.shared.ui.nav.LocalPaneNav
import com.caltania.cmod.shared.ui.nav.paneNavItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

/** What the containers screen shows. */
data class ContainersScreenState(val containers: List<Container>)

/** The Containers settings page: a grid of the containers and a card to add one. */
@Composable
fun ContainersPage() {
    /**
     * The manager is created once and kept across recompositions. The scope is tied to this
     * composition, so work it launches is cancelled when the page leaves.
     */
    val context = LocalContext.current
    val manager = remember { ContainerManager(context) }
    val scope = rememberCoroutineScope()
    // Never equal: an edit changes a container in place, so the reloaded list equals the old one.
    var state by remember { mutableStateOf(ContainersScreenState(manager.containers.toList()), neverEqualPolicy()) }
    /**
     * toList takes a snapshot of the manager's list. Because of neverEqualPolicy, every assignment
     * here triggers a recomposition, even when the new list equals the old one.
     */
    fun reload() { state = ContainersScreenState(manager.containers.toList()) }
    var addingContainer by remember { mutableStateOf(false) }
    /**
     * Kept as a MutableState object, not a delegate, so NamePrompt can edit the text directly.
     */
    val newName = remember { mutableStateOf("") }
    var pendingDuplicate by remember { mutableStateOf<Container?>(null) }
    var pendingRemoval by remember { mutableStateOf<Container?>(null) }
    var storageInfo by remember { mutableStateOf<ContainerStorageInfoUiState?>(null) }
    var installingComponents by remember { mutableStateOf<Container?>(null) }
    // A settings request for one container (the setup wizard's) opens its settings once.
    val bridge = (context as? UnifiedActivity)?.settingsNavBridge
    /**
     * Keyed on the bridge, so this runs once per bridge. The requested id is read and then reset
     * to 0, which consumes the request and keeps a return to the page from opening the dialog
     * again. Without a bridge the id is 0.
     */
    LaunchedEffect(bridge) {
        val id = bridge?.editContainerId ?: 0
        bridge?.editContainerId = 0
        state.containers.firstOrNull { it.id == id }?.let { ContainerSettingsComposeDialog(context, it) { reload() }.show() }
    }

    /**
     * Supplies the settings pane's controller navigation to every paneNavItem in the grid.
     */
    CompositionLocalProvider(LocalPaneNav provides rememberSettingsContentNav(bridge)) {
        BoxWithConstraints(modifier = Modifier.fillMaxSize().padding(16.dp)) {
            // ContainersScreenBoxContent returns a lambda that is applied to the
            // BoxWithConstraints scope by the trailing (this). The default new name is the
            // container label plus count + 1; with 2 containers it is that label followed by " 3".
            ContainersScreenBoxContent(
                cardSpacing = 12.dp,
                minCardWidth = 220.dp,
                state = state,
                navBarBottomPadding = 0.dp,
                onAddContainer = {
                    newName.value = context.getString(R.string.common_ui_container) + " " + (state.containers.size + 1)
                    addingContainer = true
                },
                onRunContainer = { runContainer(context, it) },
                onEditContainer = { container ->
                    ContainerSettingsComposeDialog(context, container) { reload() }.show()
                },
                onDuplicateContainer = { pendingDuplicate = it },
                onInstallComponents = { installingComponents = it },
                onRemoveContainer = { pendingRemoval = it },
                onShowInfo = { container ->
                    val pending = ContainerStorageInfoUiState(container)
                    storageInfo = pending
                    scope.launch {
                        // Measuring walks folders on disk, so it runs on IO while the dialog shows
                        // the pending state.
                        val loaded = withContext(Dispatchers.IO) { loadStorageInfo(container) }
                        // Identity check: the result is applied only if the dialog still shows
                        // this request. If the dialog was closed (null) or reopened for another
                        // container, the late result is dropped.
                        if (storageInfo === pending) storageInfo = loaded
                    }
                },
            )(this)
        }
    }

    /**
     * A blank name leaves the prompt open and creates nothing. A name with content is trimmed and
     * then created synchronously on this thread.
     */
    if (addingContainer) {
        NamePrompt(
            title = stringResource(R.string.containers_list_new),
            text = newName,
            onDismiss = { addingContainer = false },
            onConfirm = {
                if (newName.value.isNotBlank()) {
                    manager.createContainer(newName.value.trim())
                    reload()
                    addingContainer = false
                }
            },
        )
    }
    /**
     * pendingDuplicate is cleared before the launch, so the dialog closes at once. reload runs
     * only after the IO copy finishes, so the new card appears when it exists.
     */
    pendingDuplicate?.let { container ->
        PopupDialog(
            title = stringResource(R.string.containers_list_duplicate_title),
            message = stringResource(R.string.containers_list_confirm_duplicate),
            confirmLabel = stringResource(R.string.common_ui_duplicate),
            onConfirm = {
                pendingDuplicate = null
                scope.launch {
                    withContext(Dispatchers.IO) { manager.duplicateContainer(container) }
                    reload()
                }
            },
            onDismiss = { pendingDuplicate = null },
        )
    }
    /**
     * Same order as duplication: close first, remove on IO, then reload. The removed card stays in
     * the grid until the removal returns.
     */
    pendingRemoval?.let { container ->
        PopupDialog(
            title = stringResource(R.string.containers_list_remove_title),
            message = stringResource(R.string.containers_list_confirm_remove),
            icon = Icons.Outlined.Delete,
            confirmLabel = stringResource(R.string.common_ui_remove),
            confirmContentColor = DangerRed,
            onConfirm = {
                pendingRemoval = null
                scope.launch {
                    withContext(Dispatchers.IO) { manager.removeContainer(container) }
                    reload()
                }
            },
            onDismiss = { pendingRemoval = null },
        )
    }
    /**
     * Closing the dialog sets storageInfo to null, which also makes any measurement still running
     * discard its result.
     */
    storageInfo?.let { info -> ContainerStorageInfoDialog(info) { storageInfo = null } }
    /**
     * The installer sheet stays open while installingComponents holds a container; its dismiss
     * callback clears it.
     */
    installingComponents?.let { container -> ComponentInstallerSheet(container) { installingComponents = null } }
}

/** Starts the container's desktop in the display activity. */
private fun runContainer(context: Context, container: Container) {
    // The activity is named by class string, not class reference, and finds the container through
    // the "container_id" extra.
    context.startActivity(
        Intent()
            .setClassName(context, "com.caltania.cmod.runtime.display.XServerDisplayActivity")
            .putExtra("container_id", container.id),
    )
}

/** Sizes of the container's drive C and cache against the storage it lives on. */
internal fun loadStorageInfo(container: Container): ContainerStorageInfoUiState {
    // Blocking. It walks folders and queries the file system, so callers run it off the main
    // thread, as onShowInfo does.
    val root = container.rootDir
    val driveC = StorageUtils.getFolderSize(File(root, ".wine/drive_c").path)
    val cache = StorageUtils.getFolderSize(File(root, ".cache").path)
    // StatFs reports on the whole file system that holds the root folder, not only on the
    // container's own files.
    val stat = StatFs(root.path)
    val total = stat.totalBytes
    // Used space counts everything on that storage. For example, total 64 GiB with 16 GiB
    // available gives 48 GiB used, which is 75%.
    val used = total - stat.availableBytes
    // The total > 0 check keeps an empty or unreadable file system at 0% instead of dividing by
    // zero.
    return ContainerStorageInfoUiState(
        container = container,
        driveCBytes = driveC,
        cacheBytes = cache,
        totalBytes = total,
        usedPercent = if (total > 0) used * 100f / total else 0f,
        isLoading = false,
    )
}

/**
 * Shows "loading" until onShowInfo swaps in the measured state, then the four sizes.
 */
@Composable
private fun ContainerStorageInfoDialog(info: ContainerStorageInfoUiState, onDismiss: () -> Unit) {
    PopupDialog(
        title = info.container.name,
        onDismiss = onDismiss,
        content = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                if (info.isLoading) {
                    Text(stringResource(R.string.common_ui_loading), color = TextSecondary)
                } else {
                    InfoLine(stringResource(R.string.container_config_drive_c), StorageUtils.formatBinarySize(info.driveCBytes))
                    InfoLine(stringResource(R.string.container_config_cache), StorageUtils.formatBinarySize(info.cacheBytes))
                    InfoLine(stringResource(R.string.container_config_total), StorageUtils.formatBinarySize(info.totalBytes))
                    // String.format uses the default locale, so the decimal separator follows the
                    // device language.
                    InfoLine(stringResource(R.string.container_config_estimated_used_space), "%.1f%%".format(info.usedPercent))
                }
            }
        },
    )
}

/**
 * One label-and-value line of the storage dialog.
 */
@Composable
private fun InfoLine(label: String, value: String) {
    Text("$label: $value", color = TextPrimary, fontSize = 13.sp)
}

/** The first cell of the grid: adds a container. */
@Composable
fun AddContainerCard(onClick: () -> Unit, gy: Int, gx: Int) {
    // isFirst marks this card as the start of controller navigation. onClick is passed to both
    // paneNavItem and clickable, so a controller press and a touch take the same action.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 120.dp)
            .paneNavItem(cornerRadius = 16.dp, onClick = onClick, isFirst = true, row = gy, column = gx)
            .clip(RoundedCornerShape(16.dp))
            .border(1.dp, CardBorder, RoundedCornerShape(16.dp))
            .clickable(onClick = onClick)
            .padding(16.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("+", color = Accent, fontSize = 28.sp)
        Text(stringResource(R.string.containers_list_new), color = TextPrimary, fontSize = 14.sp)
    }
}

/**
 * One container: its name and its actions. The card spans two grid rows and columns of the
 * controller grid: run and edit, then duplicate and remove.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ContainerCard(
    container: Container,
    gy: Int,
    gx: Int,
    onRun: () -> Unit,
    onEdit: () -> Unit,
    onDuplicate: () -> Unit,
    onInstallComponents: () -> Unit,
    onDelete: () -> Unit,
    onShowInfo: () -> Unit,
) {
    // Only the action chips are navigation items; the card itself takes no focus.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(CardDark)
            .border(1.dp, CardBorder, RoundedCornerShape(16.dp))
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(
            container.name,
            color = TextPrimary,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
        )
        // FlowRow wraps the chips onto more lines when the card is narrow. The wrapping does not
        // change their grid coordinates.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // The four main actions fill a 2×2 block starting at (gy, gx); with gy=0 and gx=1, run
            // is (0,1), edit (0,2), duplicate (1,1), remove (1,2). The caller must leave row gy+1
            // and column gx+1 free for this card.
            CardAction(stringResource(R.string.common_ui_run), Accent, gy, gx, onRun)
            CardAction(stringResource(R.string.common_ui_edit), TextPrimary, gy, gx + 1, onEdit)
            CardAction(stringResource(R.string.common_ui_duplicate), TextPrimary, gy + 1, gx, onDuplicate)
            CardAction(stringResource(R.string.common_ui_remove), DangerRed, gy + 1, gx + 1, onDelete)
            // Null row and column give these two chips no grid cell.
            CardAction(stringResource(R.string.container_config_storage_info), TextPrimary, null, null, onShowInfo)
            CardAction(stringResource(R.string.settings_content_components), TextPrimary, null, null, onInstallComponents)
        }
    }
}

@Composable
private fun CardAction(label: String, color: androidx.compose.ui.graphics.Color, row: Int?, column: Int?, onClick: () -> Unit) {
    Text(
        label,
        color = color,
        fontSize = 12.sp,
        modifier = Modifier
            .paneNavItem(cornerRadius = 8.dp, onClick = onClick, row = row, column = column)
            .clip(RoundedCornerShape(8.dp))
            .border(1.dp, CardBorder, RoundedCornerShape(8.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 5.dp),
    )
}
