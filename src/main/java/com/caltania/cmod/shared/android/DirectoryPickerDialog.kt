package com.caltania.cmod.shared.android

import android.app.Activity
import android.content.Context
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import androidx.activity.ComponentDialog
import androidx.annotation.StringRes
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.ArrowDropDown
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material.icons.outlined.InsertDriveFile
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.PopupProperties
import com.caltania.cmod.R
import com.caltania.cmod.shared.ui.nav.LocalPaneNav
import com.caltania.cmod.shared.ui.nav.PaneNavRegistry
import com.caltania.cmod.shared.ui.nav.bindPaneNav
import com.caltania.cmod.shared.ui.nav.paneNavItem
import com.caltania.cmod.shared.ui.toast.WinToast
import java.io.File
import java.io.IOException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Full-screen folder picker ([show]) and file manager ([showManager]) over the device's storage.
 * The picker browses from a start folder, switches between storage roots and reports the folder
 * (or, in file mode, the file) chosen with OK. The file manager renames, creates, deletes, copies,
 * cuts and pastes entries, and hands an .exe to its run or shortcut callback.
 */
object DirectoryPickerDialog {
    val BgDark = Color(0xFF18181D)
    val CardDark = Color(0xFF1C1C2A)
    val CardBorder = Color(0xFF2A2A3A)
    val Accent = Color(0xFF1A9FFF)
    val TextPrimary = Color(0xFFF0F4FF)
    val TextSecondary = Color(0xFF7A8FA8)

    val DialogHorizontalPadding: Dp = 20.dp
    // Start padding when a display cutout sits on the left edge.
    val DialogCutoutStartPadding: Dp = 48.dp
    val CurrentPathHorizontalPadding: Dp = 2.dp
    val FolderGridCardPadding: Dp = 8.dp
    val FooterButtonHeight: Dp = 40.dp

    /** What OK reports: the folder browsed or a selected file; MANAGE is the file manager. */
    enum class SelectionMode {
        DIRECTORY,
        FILE,
        MANAGE,
    }

    /** One tile: [target] itself, or, for the parent tile, the folder whose parent it opens. */
    data class Entry(val target: File, val isParent: Boolean, val isSelectableFile: Boolean)

    /** A storage root offered by name, such as internal storage or an SD card. */
    data class ManagedRoot(val label: String, val path: String)

    /** A container an .exe can be run in. */
    data class ManagedContainer(val id: Int, val name: String)

    /** One item of an entry's menu in the file manager. */
    class EntryAction(val label: String, val onClick: () -> Unit)

    /**
     * Shows the picker at [initialPath], which need not exist yet. OK calls [onSelected] with the
     * folder browsed, or with the selected file when [selectFile]. [driveRoots] are listed by name
     * above the storage roots in the root selector; [dimAmount] dims the screen behind.
     */
    @JvmStatic
    fun show(
        activity: Activity,
        initialPath: String,
        title: String,
        selectFile: Boolean = false,
        dimAmount: Float = 0f,
        cancelOnTouchOutside: Boolean = false,
        driveRoots: List<ManagedRoot> = emptyList(),
        onSelected: (String) -> Unit,
    ) {
        showDialog(
            activity,
            title,
            File(initialPath),
            storageRoots(activity),
            if (selectFile) SelectionMode.FILE else SelectionMode.DIRECTORY,
            emptyList(),
            driveRoots,
            emptyList(),
            { _, _ -> },
            {},
            onSelected,
            dimAmount,
            cancelOnTouchOutside,
        )
    }

    /**
     * Shows the file manager at [startPath], or at [internalPath] without one. [managedRoots] are
     * the roots it switches between; an .exe offers [onRunFile] (with one of [containers]) and
     * [onCreateShortcut].
     */
    @JvmStatic
    fun showManager(
        activity: Activity,
        internalPath: String,
        startPath: String?,
        managedRoots: List<ManagedRoot>,
        containers: List<ManagedContainer>,
        onRunFile: (exePath: String, containerId: Int) -> Unit,
        onCreateShortcut: (exePath: String) -> Unit,
    ) {
        showDialog(
            activity,
            activity.getString(R.string.file_manager_title),
            File(startPath ?: internalPath),
            listOf(File(internalPath)),
            SelectionMode.MANAGE,
            managedRoots,
            emptyList(),
            containers,
            onRunFile,
            onCreateShortcut,
            {},
            0f,
            false,
        )
    }

    private fun showDialog(
        activity: Activity,
        title: String,
        start: File,
        roots: List<File>,
        mode: SelectionMode,
        managedRoots: List<ManagedRoot>,
        extraRoots: List<ManagedRoot>,
        containers: List<ManagedContainer>,
        onRunFile: (String, Int) -> Unit,
        onCreateShortcut: (String) -> Unit,
        onSelected: (String) -> Unit,
        dimAmount: Float,
        cancelOnTouchOutside: Boolean,
    ) {
        val initialDir = start.absoluteFile
        val dialog = ComponentDialog(activity, android.R.style.Theme_DeviceDefault_NoActionBar)
        dialog.setContentView(
            ComposeView(activity).apply {
                setContent {
                    PickerDensityContent(
                        dialog,
                        title,
                        initialDir,
                        roots,
                        mode,
                        emptySet(),
                        managedRoots,
                        extraRoots,
                        containers,
                        onRunFile,
                        onCreateShortcut,
                        onSelected,
                    )
                }
            }
        )
        dialog.window?.apply {
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            setBackgroundDrawableResource(android.R.color.transparent)
            addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            setDimAmount(dimAmount)
        }
        dialog.setCanceledOnTouchOutside(cancelOnTouchOutside)
        dialog.show()
    }

    // The root of each storage volume the app can see, such as /storage/emulated/0.
    private fun storageRoots(context: Context): List<File> =
        context
            .getExternalFilesDirs(null)
            .filterNotNull()
            .map { File(it.absolutePath.substringBefore("/Android/")) }
            .distinct()

    /** A string of the app's resources, formatted with [args]. */
    @Composable
    fun activityString(@StringRes id: Int, vararg args: Any): String = stringResource(id, *args)

    /** True when [file] is [ancestor] or lies inside it. */
    fun isSameOrDescendant(file: File, ancestor: File): Boolean {
        val path = file.absoluteFile.normalize().path
        val root = ancestor.absoluteFile.normalize().path
        return path == root || path.startsWith(root.trimEnd(File.separatorChar) + File.separator)
    }

    /**
     * The tiles of [dir]: the parent tile (unless [dir] is a filesystem root), then folders, then
     * the files [mode] shows, each group by name.
     */
    internal fun listEntries(dir: File, mode: SelectionMode): List<Entry> {
        val children = dir.listFiles().orEmpty().sortedBy { it.name.lowercase() }
        val files =
            if (mode == SelectionMode.DIRECTORY) emptyList() else children.filter { it.isFile }
        return listOfNotNull(
            dir.parentFile?.let { Entry(dir, isParent = true, isSelectableFile = false) }
        ) +
            children
                .filter { it.isDirectory }
                .map { Entry(it, isParent = false, isSelectableFile = false) } +
            files.map { Entry(it, isParent = false, isSelectableFile = true) }
    }

    /**
     * The picker: holds its state, lists the current folder, routes controller keys of [window] to
     * the pane in use and lays out the card with its overlays.
     */
    @Composable
    fun DirectoryPickerDialogContent(
        window: Window?,
        title: String,
        initialDir: File,
        roots: List<File>,
        mode: SelectionMode,
        allowedExtensions: Set<String>,
        managedRoots: List<ManagedRoot>,
        extraRoots: List<ManagedRoot>,
        containers: List<ManagedContainer>,
        onRunFile: (String, Int) -> Unit,
        onCreateShortcut: (String) -> Unit,
        onCancel: () -> Unit,
        onSelected: (String) -> Unit,
    ) {
        val context = LocalContext.current
        val density = LocalDensity.current
        val scope = rememberCoroutineScope()
        val manage = mode == SelectionMode.MANAGE
        val currentDir = remember { mutableStateOf(initialDir) }
        val selectedFile = remember { mutableStateOf<File?>(null) }
        val menuTarget = remember { mutableStateOf<File?>(null) }
        val runTarget = remember { mutableStateOf<File?>(null) }
        val renameTarget = remember { mutableStateOf<File?>(null) }
        val deleteTarget = remember { mutableStateOf<File?>(null) }
        val clipboard = remember { mutableStateOf<Pair<File, Boolean>?>(null) }
        val transferProgress = remember { mutableStateOf<Float?>(null) }
        val transferLabel = remember { mutableStateOf<String?>(null) }
        val transferJob = remember { mutableStateOf<Job?>(null) }
        val refreshTick = remember { mutableStateOf(0) }
        val showNewFolder = remember { mutableStateOf(false) }
        val rootsExpanded = remember { mutableStateOf(false) }
        val footerZone = remember { mutableStateOf(false) }
        val contentVisible = remember { mutableStateOf(false) }
        val gridViewportTop = remember { mutableStateOf(0f) }
        val gridViewportHeight = remember { mutableIntStateOf(0) }
        val gridState = rememberLazyGridState()
        val contentRegistry = remember { PaneNavRegistry() }
        val footerRegistry = remember { PaneNavRegistry() }
        val menuRegistry = remember { PaneNavRegistry() }
        val rootsRegistry = remember { PaneNavRegistry() }
        val overlayRegistry = remember { PaneNavRegistry() }

        val entries =
            remember(currentDir.value, refreshTick.value) { listEntries(currentDir.value, mode) }
        val folderCount = entries.count { !it.isParent && !it.isSelectableFile }
        val fileCount = entries.count { it.isSelectableFile }
        val entryCountLabel =
            pluralStringResource(R.plurals.common_ui_folder_count, folderCount, folderCount) +
                if (fileCount > 0)
                    " · " +
                        pluralStringResource(R.plurals.common_ui_file_count, fileCount, fileCount)
                else ""

        // Down from the last grid row enters the footer; up from the footer returns to the grid.
        contentRegistry.onEdgeDown = {
            footerZone.value = true
            footerRegistry.reset()
            footerRegistry.activate()
        }
        footerRegistry.onEdgeUp = { footerZone.value = false }

        val overlayOpen =
            renameTarget.value != null ||
                showNewFolder.value ||
                deleteTarget.value != null ||
                runTarget.value != null ||
                transferProgress.value != null
        val activeRegistry =
            when {
                overlayOpen -> overlayRegistry
                menuTarget.value != null -> menuRegistry
                rootsExpanded.value -> rootsRegistry
                footerZone.value -> footerRegistry
                else -> contentRegistry
            }
        // Back closes the innermost open layer; with none open it cancels the picker.
        val onBack: () -> Unit = {
            when {
                transferProgress.value != null -> transferJob.value?.cancel()
                renameTarget.value != null -> renameTarget.value = null
                showNewFolder.value -> showNewFolder.value = false
                deleteTarget.value != null -> deleteTarget.value = null
                runTarget.value != null -> runTarget.value = null
                menuTarget.value != null -> menuTarget.value = null
                rootsExpanded.value -> rootsExpanded.value = false
                else -> onCancel()
            }
        }
        val back by rememberUpdatedState(onBack)
        DisposableEffect(window, activeRegistry) {
            val unbind = window?.let { bindPaneNav(it, activeRegistry, { back() }) }
            onDispose { unbind?.invoke() }
        }
        LaunchedEffect(Unit) { showContentEffect(contentVisible) }
        LaunchedEffect(currentDir.value) {
            resetContentRegistry(contentRegistry, footerZone)
        }
        LaunchedEffect(menuTarget.value) { resetMenuRegistry(menuRegistry, menuTarget) }
        LaunchedEffect(rootsExpanded.value) { resetRootsRegistry(rootsRegistry, rootsExpanded) }
        LaunchedEffect(contentRegistry.activeRow, contentRegistry.activeCol) {
            scrollActiveGridItemIntoView(
                contentRegistry,
                density,
                footerZone,
                gridViewportHeight,
                gridViewportTop,
                gridState,
            )
        }

        val refresh = { refreshTick.value += 1 }
        val renameFile = { target: File, newName: String ->
            val renamed = File(target.parentFile, newName.trim())
            if (newName.isBlank() || !target.renameTo(renamed)) {
                WinToast.show(context, R.string.file_manager_rename_failed)
            }
            refresh()
        }
        val createFolder = { name: String ->
            if (name.isBlank() || !File(currentDir.value, name.trim()).mkdir()) {
                WinToast.show(context, R.string.file_manager_create_folder_failed)
            }
            refresh()
        }
        val deleteFile = { target: File ->
            if (!target.deleteRecursively())
                WinToast.show(context, R.string.file_manager_delete_failed)
            refresh()
        }

        CompositionLocalProvider(LocalPaneNav provides overlayRegistry) {
            AnimatedVisibility(visible = contentVisible.value, enter = fadeIn()) {
                BoxWithConstraints(modifier = Modifier.fillMaxSize().padding(12.dp)) {
                    DirectoryPickerDialogContentLayout(
                        contentRegistry,
                        manage,
                        renameTarget,
                        showNewFolder,
                        deleteTarget,
                        runTarget,
                        transferProgress,
                        transferLabel,
                        transferJob,
                        containers,
                        onRunFile,
                        renameFile,
                        createFolder,
                        deleteFile,
                    ) { startPadding, folderListMinHeight, entryCountMaxWidth, folderGridMinSize ->
                        DirectoryPickerDialogSurface(
                            startPadding.value,
                            folderListMinHeight.value,
                            manage,
                            footerRegistry,
                            entryCountMaxWidth.value,
                            entryCountLabel,
                            selectedFile,
                            currentDir,
                            gridViewportTop,
                            gridViewportHeight,
                            entries,
                            folderGridMinSize.value,
                            gridState,
                            onRunFile,
                            context,
                            onCreateShortcut,
                            scope,
                            mode,
                            menuRegistry,
                            menuTarget,
                            runTarget,
                            clipboard,
                            transferProgress,
                            transferLabel,
                            transferJob,
                            refreshTick,
                            renameTarget,
                            deleteTarget,
                            title,
                            managedRoots,
                            rootsRegistry,
                            onCancel,
                            showNewFolder,
                            rootsExpanded,
                            roots,
                            extraRoots,
                            onSelected,
                            title,
                            selectedFile.value?.absolutePath ?: currentDir.value.absolutePath,
                        )
                    }
                }
            }
        }
    }

    /**
     * The actions of [entry]'s menu: for an .exe, run in a container and create a shortcut; copy
     * and cut; paste into a folder while something is on the clipboard; rename and delete. Each
     * closes the menu first.
     */
    fun buildItemActions(
        onRunFile: (String, Int) -> Unit,
        context: Context,
        onCreateShortcut: (String) -> Unit,
        runTarget: MutableState<File?>,
        menuTarget: MutableState<File?>,
        clipboard: MutableState<Pair<File, Boolean>?>,
        currentDir: MutableState<File>,
        scope: CoroutineScope,
        transferProgress: MutableState<Float?>,
        transferLabel: MutableState<String?>,
        transferJob: MutableState<Job?>,
        refreshTick: MutableState<Int>,
        renameTarget: MutableState<File?>,
        deleteTarget: MutableState<File?>,
        entry: Entry,
    ): List<EntryAction> {
        val target = entry.target
        fun action(@StringRes label: Int, run: () -> Unit) =
            EntryAction(context.getString(label)) {
                menuTarget.value = null
                run()
            }
        return buildList {
            if (target.isFile && target.extension.equals("exe", ignoreCase = true)) {
                add(action(R.string.file_manager_run_in_container) { runTarget.value = target })
                add(action(R.string.file_manager_create_shortcut) { onCreateShortcut(target.absolutePath) })
            }
            add(action(R.string.file_manager_copy) { clipboard.value = target to false })
            add(action(R.string.file_manager_cut) { clipboard.value = target to true })
            if (target.isDirectory && clipboard.value != null) {
                add(
                    action(R.string.file_manager_paste_here) {
                        pasteInto(
                            context,
                            scope,
                            clipboard,
                            transferProgress,
                            transferLabel,
                            transferJob,
                            refreshTick,
                            target,
                        )
                    }
                )
            }
            add(action(R.string.common_ui_rename) { renameTarget.value = target })
            add(action(R.string.file_manager_delete) { deleteTarget.value = target })
        }
    }

    /** The current path (or selected file name) in a rounded box. */
    @Composable
    fun CurrentPathCard(path: String) {
        Text(
            text = path,
            modifier =
                Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .background(BgDark)
                    .border(1.dp, CardBorder, RoundedCornerShape(10.dp))
                    .padding(horizontal = 12.dp, vertical = 8.dp),
            color = TextPrimary,
            fontSize = 12.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }

    /** One tile of the grid, with its menu in the file manager. */
    @OptIn(ExperimentalFoundationApi::class)
    @Composable
    fun EntryTile(
        entry: Entry,
        isSelected: Boolean,
        onClick: () -> Unit,
        isFirstEntry: Boolean,
        onOpenMenu: (() -> Unit)?,
        onShowMenu: () -> Unit,
        isMenuOpen: Boolean,
        onMenuDismiss: () -> Unit,
        actions: List<EntryAction>,
        menuRegistry: PaneNavRegistry,
        onDoubleClick: () -> Unit,
    ) {
        val shape = RoundedCornerShape(10.dp)
        val icon: ImageVector =
            when {
                entry.isParent -> Icons.AutoMirrored.Outlined.ArrowBack
                entry.target.isDirectory -> Icons.Outlined.Folder
                else -> Icons.Outlined.InsertDriveFile
            }
        Box {
            Row(
                modifier =
                    Modifier.fillMaxWidth()
                        .height(48.dp)
                        .clip(shape)
                        .background(if (isSelected) Accent.copy(alpha = 0.18f) else CardDark)
                        .border(1.dp, if (isSelected) Accent else CardBorder, shape)
                        .paneNavItem(
                            cornerRadius = 10.dp,
                            onClick = onClick,
                            isFirst = isFirstEntry,
                            onSecondary = onShowMenu,
                        )
                        .combinedClickable(
                            onClick = onClick,
                            onDoubleClick = onDoubleClick,
                            onLongClick = onOpenMenu,
                        )
                        .padding(start = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    icon,
                    contentDescription = null,
                    tint = if (entry.isSelectableFile) TextSecondary else Accent,
                    modifier = Modifier.size(20.dp),
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    text = if (entry.isParent) ".." else entry.target.name,
                    modifier = Modifier.weight(1f),
                    color = TextPrimary,
                    fontSize = 12.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // Not focusable, so controller keys keep reaching the dialog window while it is open.
            DropdownMenu(
                expanded = isMenuOpen,
                onDismissRequest = onMenuDismiss,
                properties = PopupProperties(focusable = false),
                containerColor = CardDark,
            ) {
                CompositionLocalProvider(LocalPaneNav provides menuRegistry) {
                    actions.forEachIndexed { index, action ->
                        DropdownMenuItem(
                            text = { Text(action.label, color = TextPrimary, fontSize = 12.sp) },
                            onClick = action.onClick,
                            modifier =
                                Modifier.paneNavItem(
                                    padding = 4.dp,
                                    isFirst = index == 0,
                                    onClick = action.onClick,
                                ),
                        )
                    }
                }
            }
        }
    }

    /** The footer's title and path. */
    @Composable
    fun FooterInfo(title: String, path: String, modifier: Modifier = Modifier) {
        Column(modifier = modifier) {
            Text(
                title,
                color = TextPrimary,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                path,
                color = TextSecondary,
                fontSize = 11.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }

    /** A footer button. */
    @Composable
    fun FooterActionButton(label: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
        val shape = RoundedCornerShape(10.dp)
        Box(
            modifier =
                modifier
                    .widthIn(min = 72.dp)
                    .clip(shape)
                    .background(Accent.copy(alpha = 0.16f))
                    .border(1.dp, Accent.copy(alpha = 0.5f), shape)
                    .paneNavItem(cornerRadius = 10.dp, onClick = onClick, isButton = true)
                    .clickable(onClick = onClick)
                    .padding(horizontal = 14.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(label, color = TextPrimary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        }
    }

    /** A small footer chip with an icon, such as Paste or New folder. */
    @Composable
    fun SecondaryActionChip(
        label: String,
        icon: ImageVector,
        enabled: Boolean,
        onClick: () -> Unit,
    ) {
        val shape = RoundedCornerShape(10.dp)
        Row(
            modifier =
                Modifier.height(FooterButtonHeight)
                    .clip(shape)
                    .border(1.dp, CardBorder, shape)
                    .paneNavItem(cornerRadius = 10.dp, onClick = onClick, enabled = enabled)
                    .clickable(enabled = enabled, onClick = onClick)
                    .padding(horizontal = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                icon,
                contentDescription = null,
                tint = if (enabled) Accent else TextSecondary,
                modifier = Modifier.size(18.dp),
            )
            Spacer(Modifier.width(6.dp))
            Text(label, color = if (enabled) TextPrimary else TextSecondary, fontSize = 12.sp)
        }
    }

    /** The picker's root selector: [extraRoots] by name, then the plain [roots] by path. */
    @Composable
    fun RootSelector(
        roots: List<File>,
        currentDir: File,
        expanded: Boolean,
        onExpandedChange: (Boolean) -> Unit,
        onRootSelected: (File) -> Unit,
        modifier: Modifier = Modifier,
        extraRoots: List<ManagedRoot> = emptyList(),
        rootsRegistry: PaneNavRegistry,
    ) {
        val label =
            extraRoots
                .filter { isSameOrDescendant(currentDir, File(it.path)) }
                .maxByOrNull { it.path.length }
                ?.label
                ?: roots
                    .filter { isSameOrDescendant(currentDir, it) }
                    .maxByOrNull { it.path.length }
                    ?.absolutePath
                ?: stringResource(R.string.common_ui_storage_roots)
        RootDropdown(label, expanded, onExpandedChange, modifier) {
            RootSelectorMenuContent(rootsRegistry, extraRoots, roots, currentDir, onRootSelected)
        }
    }

    /** The file manager's root selector over [roots]; [onSelect] gets the chosen root's path. */
    @Composable
    fun ManageRootSelector(
        roots: List<ManagedRoot>,
        currentDir: File,
        expanded: Boolean,
        onExpandedChange: (Boolean) -> Unit,
        onSelect: (String) -> Unit,
        registry: PaneNavRegistry,
        modifier: Modifier = Modifier,
    ) {
        val label =
            roots
                .filter { isSameOrDescendant(currentDir, File(it.path)) }
                .maxByOrNull { it.path.length }
                ?.label ?: stringResource(R.string.common_ui_storage_roots)
        RootDropdown(label, expanded, onExpandedChange, modifier) {
            RootSelectorMenuContent(registry, roots, emptyList(), currentDir) {
                onSelect(it.absolutePath)
            }
        }
    }

    @Composable
    private fun RootDropdown(
        label: String,
        expanded: Boolean,
        onExpandedChange: (Boolean) -> Unit,
        modifier: Modifier,
        menu: @Composable ColumnScope.() -> Unit,
    ) {
        val shape = RoundedCornerShape(10.dp)
        Box(modifier = modifier) {
            Row(
                modifier =
                    Modifier.fillMaxWidth()
                        .height(FooterButtonHeight)
                        .clip(shape)
                        .background(BgDark)
                        .border(1.dp, CardBorder, shape)
                        .paneNavItem(
                            cornerRadius = 10.dp,
                            onClick = { onExpandedChange(!expanded) },
                        )
                        .clickable { onExpandedChange(!expanded) }
                        .padding(start = 10.dp, end = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    label,
                    modifier = Modifier.weight(1f),
                    color = TextPrimary,
                    fontSize = 12.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Icon(Icons.Outlined.ArrowDropDown, contentDescription = null, tint = TextSecondary)
            }
            DropdownMenu(
                expanded = expanded,
                onDismissRequest = { onExpandedChange(false) },
                properties = PopupProperties(focusable = false),
                containerColor = CardDark,
                content = menu,
            )
        }
    }

    // The card every overlay draws over a dimmed picker; touches outside it are swallowed.
    @Composable
    private fun OverlayCard(
        modifier: Modifier,
        title: String,
        content: @Composable ColumnScope.() -> Unit,
    ) {
        Box(
            modifier =
                modifier.background(Color(0xB3000000)).clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                ) {},
            contentAlignment = Alignment.Center,
        ) {
            Surface(
                modifier = Modifier.widthIn(min = 280.dp, max = 420.dp),
                shape = RoundedCornerShape(14.dp),
                color = CardDark,
                border = BorderStroke(1.dp, CardBorder),
            ) {
                Column(
                    modifier = Modifier.padding(18.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Text(
                        title,
                        color = TextPrimary,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    content()
                }
            }
        }
    }

    @Composable
    private fun OverlayButtons(
        confirmLabel: String?,
        onConfirm: () -> Unit,
        onDismiss: () -> Unit,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
        ) {
            FooterActionButton(
                activityString(R.string.common_ui_cancel),
                Modifier.height(FooterButtonHeight),
                onDismiss,
            )
            if (confirmLabel != null)
                FooterActionButton(confirmLabel, Modifier.height(FooterButtonHeight), onConfirm)
        }
    }

    /** Asks for a name, preset to [initialValue]. */
    @Composable
    fun TextInputOverlay(
        modifier: Modifier,
        title: String,
        initialValue: String,
        confirmLabel: String,
        onConfirm: (String) -> Unit,
        onDismiss: () -> Unit,
    ) {
        var text by remember { mutableStateOf(initialValue) }
        OverlayCard(modifier, title) {
            OutlinedTextField(
                value = text,
                onValueChange = { text = it },
                singleLine = true,
                modifier =
                    Modifier.fillMaxWidth().paneNavItem(cornerRadius = 4.dp, focusable = true),
                colors =
                    OutlinedTextFieldDefaults.colors(
                        focusedTextColor = TextPrimary,
                        unfocusedTextColor = TextPrimary,
                        focusedBorderColor = Accent,
                        unfocusedBorderColor = CardBorder,
                    ),
            )
            OverlayButtons(confirmLabel, { onConfirm(text) }, onDismiss)
        }
    }

    /** Asks to confirm [message]. */
    @Composable
    fun ConfirmOverlay(
        modifier: Modifier,
        title: String,
        message: String,
        confirmLabel: String,
        onConfirm: () -> Unit,
        onDismiss: () -> Unit,
    ) {
        OverlayCard(modifier, title) {
            Text(message, color = TextSecondary, fontSize = 13.sp)
            OverlayButtons(confirmLabel, onConfirm, onDismiss)
        }
    }

    /** Lists [containers]; picking one calls [onRunFile] with its id. */
    @Composable
    fun ContainerPickerOverlay(
        modifier: Modifier,
        containers: List<ManagedContainer>,
        onRunFile: (Int) -> Unit,
        onDismiss: () -> Unit,
    ) {
        OverlayCard(modifier, activityString(R.string.file_manager_run_in_container)) {
            if (containers.isEmpty()) {
                Text(
                    activityString(R.string.file_manager_no_containers),
                    color = TextSecondary,
                    fontSize = 13.sp,
                )
            }
            Column(
                modifier = Modifier.heightIn(max = 280.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                containers.forEachIndexed { index, container ->
                    Text(
                        text = container.name,
                        modifier =
                            Modifier.fillMaxWidth()
                                .clip(RoundedCornerShape(10.dp))
                                .background(BgDark)
                                .paneNavItem(
                                    cornerRadius = 10.dp,
                                    onClick = { onRunFile(container.id) },
                                    isFirst = index == 0,
                                )
                                .clickable { onRunFile(container.id) }
                                .padding(12.dp),
                        color = TextPrimary,
                        fontSize = 13.sp,
                    )
                }
            }
            OverlayButtons(null, {}, onDismiss)
        }
    }

    /** Shows a running copy or move; Cancel stops it. */
    @Composable
    fun TransferProgressOverlay(
        modifier: Modifier,
        label: String?,
        progress: Float,
        onCancel: () -> Unit,
    ) {
        OverlayCard(modifier, label.orEmpty()) {
            LinearProgressIndicator(
                progress = { progress },
                modifier = Modifier.fillMaxWidth(),
                color = Accent,
                trackColor = BgDark,
            )
            OverlayButtons(null, {}, onCancel)
        }
    }
}

/** A managed root's name over its path, in the accent colour when [selected]. */
@Composable
internal fun ManagedRootLabel(root: DirectoryPickerDialog.ManagedRoot, selected: Boolean) {
    Column {
        Text(
            root.label,
            color =
                if (selected) DirectoryPickerDialog.Accent else DirectoryPickerDialog.TextPrimary,
            fontSize = 12.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        Text(
            root.path,
            color = DirectoryPickerDialog.TextSecondary,
            fontSize = 10.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Copies, or with a cut moves, the clipboard's entry into [dir] in the background, showing its
 * progress until done. Pasting a folder into itself, or onto a name [dir] already holds, is
 * refused. A finished move empties the clipboard.
 */
internal fun pasteInto(
    context: Context,
    scope: CoroutineScope,
    clipboard: MutableState<Pair<File, Boolean>?>,
    transferProgress: MutableState<Float?>,
    transferLabel: MutableState<String?>,
    transferJob: MutableState<Job?>,
    refreshTick: MutableState<Int>,
    dir: File,
) {
    val (source, move) = clipboard.value ?: return
    if (DirectoryPickerDialog.isSameOrDescendant(dir, source)) {
        WinToast.show(context, R.string.file_manager_paste_into_itself)
        return
    }
    val target = File(dir, source.name)
    if (target.exists()) {
        WinToast.show(context, R.string.file_manager_operation_failed)
        return
    }
    transferLabel.value =
        context.getString(
            if (move) R.string.file_manager_moving else R.string.file_manager_copying,
            source.name,
        )
    transferProgress.value = 0f
    transferJob.value = scope.launch {
        val failure =
            try {
                withContext(Dispatchers.IO) {
                    if (!(move && source.renameTo(target))) {
                        val total =
                            source
                                .walk()
                                .filter { it.isFile }
                                .sumOf { it.length() }
                                .coerceAtLeast(1L)
                        var copied = 0L
                        try {
                            copyTree(source, target) { bytes ->
                                copied += bytes
                                transferProgress.value = copied.toFloat() / total
                            }
                        } catch (e: Exception) {
                            target.deleteRecursively()
                            throw e
                        }
                        if (move && !source.deleteRecursively())
                            throw IOException("cannot remove $source")
                    }
                }
                null
            } catch (e: Exception) {
                e
            }
        transferProgress.value = null
        transferJob.value = null
        refreshTick.value++
        if (failure == null && move) clipboard.value = null
        if (failure != null && failure !is CancellationException) {
            WinToast.show(context, R.string.file_manager_operation_failed)
        }
    }
}

private suspend fun copyTree(source: File, target: File, onCopied: (Long) -> Unit) {
    currentCoroutineContext().ensureActive()
    if (source.isDirectory) {
        if (!target.mkdirs()) throw IOException("cannot create $target")
        source.listFiles()?.forEach { copyTree(it, File(target, it.name), onCopied) }
    } else {
        source.inputStream().use { input ->
            target.outputStream().use { output ->
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    output.write(buffer, 0, read)
                    onCopied(read.toLong())
                    currentCoroutineContext().ensureActive()
                }
            }
        }
    }
}
