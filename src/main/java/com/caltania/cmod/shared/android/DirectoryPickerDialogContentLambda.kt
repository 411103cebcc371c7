/*
 * Builds the body of a directory picker dialog as one Compose column: a header with a label and
 * entry count, a card showing the current path, a bordered grid of entries, a divider, and a
 * footer. The class only stores what its caller passes in and forwards the same `MutableState`
 * objects to the per-item and footer composables, so the grid items and the footer read and write
 * one shared current directory, selection, clipboard, transfer progress, refresh tick and
 * rename/delete/run/menu targets. The `manage` flag picks the footer: a management footer with
 * roots and transfer state, or a footer row with a root selector and confirm actions. The grid box
 * writes its window position and height into shared state on each layout pass.
 */
package com.caltania.cmod.shared.android

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caltania.cmod.R
import com.caltania.cmod.shared.android.DirectoryPickerDialog.BgDark
import com.caltania.cmod.shared.android.DirectoryPickerDialog.CardBorder
import com.caltania.cmod.shared.android.DirectoryPickerDialog.CurrentPathCard
import com.caltania.cmod.shared.android.DirectoryPickerDialog.CurrentPathHorizontalPadding
import com.caltania.cmod.shared.android.DirectoryPickerDialog.DialogHorizontalPadding
import com.caltania.cmod.shared.android.DirectoryPickerDialog.Entry
import com.caltania.cmod.shared.android.DirectoryPickerDialog.FolderGridCardPadding
import com.caltania.cmod.shared.android.DirectoryPickerDialog.ManagedRoot
import com.caltania.cmod.shared.android.DirectoryPickerDialog.SelectionMode
import com.caltania.cmod.shared.android.DirectoryPickerDialog.TextPrimary
import com.caltania.cmod.shared.android.DirectoryPickerDialog.TextSecondary
import com.caltania.cmod.shared.android.DirectoryPickerDialog.activityString
import com.caltania.cmod.shared.ui.nav.LocalPaneNav
import com.caltania.cmod.shared.ui.nav.PaneNavRegistry
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import java.io.File

/**
 * Every size parameter is a plain `Float` that `Content` turns into dp. `Content` must be called
 * during composition, and it reads the state values there, so changes to `currentDir`,
 * `selectedFile` and the other states recompose it.
 */
internal class DirectoryPickerDialogContentLambda(
    private val startPadding: Float,
    private val folderListMinHeight: Float,
    private val manage: Boolean,
    private val footerRegistry: PaneNavRegistry,
    private val entryCountMaxWidth: Float,
    private val entryCountLabel: String,
    private val selectedFile: MutableState<File?>,
    private val currentDir: MutableState<File>,
    private val gridViewportTop: MutableState<Float>,
    private val gridViewportHeight: MutableIntState,
    private val entries: List<Entry>,
    private val folderGridMinSize: Float,
    private val gridState: LazyGridState,
    private val onRunFile: (String, Int) -> Unit,
    private val context: Context,
    private val onCreateShortcut: (String) -> Unit,
    private val scope: CoroutineScope,
    private val mode: SelectionMode,
    private val menuRegistry: PaneNavRegistry,
    private val menuTarget: MutableState<File?>,
    private val runTarget: MutableState<File?>,
    private val clipboard: MutableState<Pair<File, Boolean>?>,
    private val transferProgress: MutableState<Float?>,
    private val transferLabel: MutableState<String?>,
    private val transferJob: MutableState<Job?>,
    private val refreshTick: MutableState<Int>,
    private val renameTarget: MutableState<File?>,
    private val deleteTarget: MutableState<File?>,
    private val title: String,
    private val managedRoots: List<ManagedRoot>,
    private val rootsRegistry: PaneNavRegistry,
    private val onDismiss: () -> Unit,
    private val showNewFolder: MutableState<Boolean>,
    private val rootsExpanded: MutableState<Boolean>,
    private val roots: List<File>,
    private val extraRoots: List<ManagedRoot>,
    private val onSelect: (String) -> Unit,
    private val footerTitle: String,
    private val footerSubtitle: String,
) {
    @Composable
    fun Content() {
        // Only the start inset comes from the caller. The end inset is the shared dialog padding,
        // and top and bottom are a fixed 14dp.
        val modifier = Modifier
            .fillMaxSize()
            .padding(
                start = startPadding.dp,
                top = 14.dp,
                end = DialogHorizontalPadding,
                bottom = 14.dp,
            )
        Column(
            modifier = modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = CurrentPathHorizontalPadding),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // A Row measures its unweighted children first, so the count text gets its width
                // (up to `entryCountMaxWidth`) before this weighted label. When space is short,
                // the label is cut with an ellipsis and the count stays whole.
                Text(
                    text = activityString(R.string.common_ui_current_folder),
                    modifier = Modifier.weight(1f),
                    color = TextPrimary,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 0.8.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                Text(
                    text = entryCountLabel,
                    modifier = Modifier.widthIn(max = entryCountMaxWidth.dp),
                    color = TextPrimary,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
            Spacer(modifier = Modifier.height(4.dp))
            // Shows only the name of the selected file when there is one, and otherwise the full
            // path of the current folder. For example, with `report.txt` selected the card shows
            // `report.txt`; with nothing selected in `/storage/emulated/0/Download` it shows that
            // whole path.
            CurrentPathCard(selectedFile.value?.name ?: currentDir.value.absolutePath)
            Spacer(modifier = Modifier.height(8.dp))
            // `weight(1f)` gives the grid box whatever column height is left between the header
            // and the footer, and `heightIn` keeps it at least `folderListMinHeight` dp. `clip`
            // comes before `background` so the dark fill follows the 12dp rounded corners, and the
            // border uses the same shape to line up with it.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .heightIn(min = folderListMinHeight.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(BgDark)
                    .border(1.dp, CardBorder, RoundedCornerShape(12.dp))
                    // Records the grid viewport's top in window coordinates and its height.
                    .onGloballyPositioned { coords ->
                        gridViewportTop.value = coords.positionInWindow().y
                        // The top is a window y coordinate in pixels and the height is an integer
                        // pixel size. Both are rewritten on every positioning pass, so other code
                        // that reads them sees the box's latest placement.
                        gridViewportHeight.intValue = coords.size.height
                    }
                    .padding(FolderGridCardPadding),
                contentAlignment = Alignment.TopStart,
            ) {
                // With no entries, the grid is not composed at all and a centred message fills the
                // box, so `gridState` is not attached to any list in that case.
                if (entries.isEmpty()) {
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            text = activityString(R.string.common_ui_no_folders_available_here),
                            color = TextSecondary,
                            fontSize = 12.sp,
                        )
                    }
                } else {
                    // Adaptive columns fit as many columns as the box width allows, each at least
                    // `folderGridMinSize` dp wide with 6dp gaps. Changing the dialog width changes
                    // the column count, not the card size.
                    LazyVerticalGrid(
                        columns = GridCells.Adaptive(folderGridMinSize.dp),
                        modifier = Modifier.fillMaxWidth(),
                        state = gridState,
                        contentPadding = PaddingValues(2.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        // Lazy grid keys must be unique. A key built from the path alone could
                        // clash when a parent entry and another entry point at the same folder, so
                        // `isParent` and `isSelectableFile` are appended. For example,
                        // `/sdcard/DCIM` as a parent entry gives `/sdcard/DCIMtruefalse`, and as a
                        // plain folder gives `/sdcard/DCIMfalsefalse`. Stable keys also let the
                        // grid keep its scroll position across refreshes.
                        items(
                            count = entries.size,
                            key = { index -> entries[index].let { "${it.target.absolutePath}${it.isParent}${it.isSelectableFile}" } },
                        ) { index ->
                            ItemsEntryContent(
                                entries,
                                manage = manage,
                                entries = entries,
                                mode = mode,
                                selectedFileDelegate = selectedFile,
                                currentDirDelegate = currentDir,
                                menuRegistry = menuRegistry,
                                menuTargetDelegate = menuTarget,
                                onRunFile = onRunFile,
                                context = context,
                                onCreateShortcut = onCreateShortcut,
                                runTargetDelegate = runTarget,
                                clipboardDelegate = clipboard,
                                scope = scope,
                                transferProgressDelegate = transferProgress,
                                transferLabelDelegate = transferLabel,
                                transferJobDelegate = transferJob,
                                refreshTickDelegate = refreshTick,
                                renameTargetDelegate = renameTarget,
                                deleteTargetDelegate = deleteTarget,
                            )(this, index)
                        }
                    }
                }
            }
            // The 10dp spacers on each side of the divider separate the grid card from the footer,
            // whichever footer is chosen below.
            Spacer(modifier = Modifier.height(10.dp))
            HorizontalDivider(thickness = 1.dp, color = CardBorder)
            Spacer(modifier = Modifier.height(10.dp))
            // In manage mode the footer handles file operations and roots. Otherwise it is a plain
            // picker footer that confirms a choice through `onSelect`.
            if (manage) {
                // Composables inside this block that read `LocalPaneNav` get `footerRegistry`,
                // which keeps footer navigation apart from the grid items. The grid items are
                // given `menuRegistry` as a parameter instead.
                CompositionLocalProvider(LocalPaneNav provides footerRegistry) {
                    // The call returns a composable lambda, and the trailing `()` runs it here. It
                    // receives the same clipboard, transfer and refresh states as the grid items,
                    // so actions started in one place show up in the other.
                    DirectoryPickerFooterContent(
                        title = title,
                        context = context,
                        scope = scope,
                        currentDir = currentDir,
                        managedRoots = managedRoots,
                        rootsRegistry = rootsRegistry,
                        onDismiss = onDismiss,
                        selectedFile = selectedFile,
                        clipboard = clipboard,
                        transferProgress = transferProgress,
                        transferLabel = transferLabel,
                        transferJob = transferJob,
                        refreshTick = refreshTick,
                        showNewFolder = showNewFolder,
                        rootsExpanded = rootsExpanded,
                    )()
                }
            } else {
                // `rootSelector` is passed as a lambda so that `FooterRowContent` decides where to
                // place it and which modifier to apply. The lambda itself builds the selector over
                // `roots` and `extraRoots` and updates `currentDir` and the expanded flag.
                val rootSelector: @Composable (Modifier) -> Unit = { rootModifier ->
                    RootSelectorContent(
                        roots = roots,
                        currentDirDelegate = currentDir,
                        extraRoots = extraRoots,
                        rootsRegistry = rootsRegistry,
                        rootsExpandedDelegate = rootsExpanded,
                    )(rootModifier)
                }
                // The actions get the selection mode with both the selected file and the current
                // folder, so they can decide which of the two to pass to `onSelect` or to dismiss.
                val footerActions: @Composable () -> Unit = {
                    FooterActionsContent(
                        onDismiss = onDismiss,
                        mode = mode,
                        selectedFileState = selectedFile,
                        currentDirState = currentDir,
                        onSelect = onSelect,
                    ).Content()
                }
                // The same footer registry is provided here, so the root selector and actions
                // inside the row use footer navigation just as the manage-mode footer does.
                CompositionLocalProvider(LocalPaneNav provides footerRegistry) {
                    FooterRowContent(
                        footerTitle = footerTitle,
                        footerSubtitle = footerSubtitle,
                        rootSelector = rootSelector,
                        footerActions = footerActions,
                    ).Content()
                }
            }
        }
    }
}
