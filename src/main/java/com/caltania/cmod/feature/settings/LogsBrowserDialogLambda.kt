/*
 * Shows the logs dialog as one card that switches between a list of log files and a detail view of
 * one file, driven by the shared selected state: null means list, an entry means detail. The
 * card's width and height are derived from the space available, the selection and the file count.
 * All file work goes through the caller's callbacks. This code itself only changes the selection,
 * the delete-all confirmation flag and the set of paths marked downloaded. Scroll positions for
 * both views come from one helper remembered with rightStick.
 */
package com.caltania.cmod.feature.settings

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** Dialog content: the logs browser centered inside the safe drawing area. */
@Composable
private fun LogsBrowserDialogContent(
    selected: MutableState<LogFileEntry?>,
    onShareAllLogs: () -> Unit,
    onDownloadAllLogs: () -> String,
    showSavedToast: (String) -> Unit,
    onShareLogFile: (LogFileEntry) -> Unit,
    onDownloadLogFile: (LogFileEntry) -> String,
    onDeleteLogFile: (LogFileEntry) -> Unit,
    onDismiss: () -> Unit,
    onReadLogFile: (LogFileEntry) -> String,
    files: MutableState<List<LogFileEntry>>,
    showDeleteAllConfirm: MutableState<Boolean>,
    downloaded: MutableState<Set<String>>,
    rightStick: MutableFloatState,
) {
    // BoxWithConstraints measures after the safe-drawing insets and padding, so maxWidth and
    // maxHeight below are the space actually left for the card.
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The list and the detail view take separate states from this helper: listState for the
        // list, scrollState for the detail text.
        val controllerScroll = rememberDialogControllerScrollState(rightStick)
        val logBuffer by LogBufferHolder.buffer.collectAsState()
        // Empty or whitespace-only buffer text counts as no log; the flag only changes the list
        // height.
        val hasCaltaniaLog = logBuffer.toString().isNotBlank()
        // Height cap of 90% of the available height; for example, 400dp available gives 360dp.
        val contentMaxHeight = this.maxHeight * 0.9f
        // Recomputed only when the selection, the file count, the presence of a log or the
        // available height changes.
        val dialogHeight = remember(selected.value, files.value.size, hasCaltaniaLog, contentMaxHeight) {
            if (selected.value != null) {
                // Detail always takes the full capped height, whatever the file count.
                contentMaxHeight
            } else {
                val caltaniaRowHeight = if (hasCaltaniaLog) 52.dp else 0.dp
                // List height is a 52dp base, 52dp more when the log row is present, and 56dp per
                // file, capped; for example, three files with a log give 52 + 52 + 168 = 272dp,
                // while six give 440dp, cut to a 360dp cap.
                minOf((52 + caltaniaRowHeight.value + (files.value.size * 56)).dp, contentMaxHeight)
            }
        }
        // Width is a fraction of the available width with a fixed ceiling, wider in detail; at
        // 600dp, detail gets min(570, 720) = 570dp and the list min(552, 480) = 480dp.
        val dialogWidth = if (selected.value != null) {
            minOf(this.maxWidth * 0.95f, 720.dp)
        } else {
            minOf(this.maxWidth * 0.92f, 480.dp)
        }
        CaltaniaTheme {
            Card(
                modifier = Modifier
                    .width(dialogWidth)
                    .height(dialogHeight),
                colors = CardDefaults.cardColors(containerColor = Color(0xFF1A1A2E)),
                border = BorderStroke(1.dp, Color(0xFF3B4F65)),
                shape = RoundedCornerShape(8.dp),
            ) {
                // Back leaves detail for the list first and closes the dialog only when the list
                // is showing.
                FocusableColumn(
                    axis = FocusableColumnAxis.Vertical,
                    onBack = {
                        if (selected.value != null) {
                            selected.value = null
                        } else {
                            onDismiss()
                        }
                    },
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(8.dp),
                ) {
                    // Keyed on the selection, so choosing or clearing an entry animates. New
                    // content slides in from an eighth of the width on the right while old content
                    // slides an eighth to the left, both over 320ms, with a 220ms fade-in and a
                    // 160ms fade-out. The same direction is used both ways.
                    AnimatedContent(
                        targetState = selected.value,
                        transitionSpec = {
                            slideInHorizontally(
                                animationSpec = tween(320, easing = FastOutSlowInEasing),
                                initialOffsetX = { it / 8 },
                            ) + fadeIn(tween(220)) togetherWith
                                slideOutHorizontally(
                                    animationSpec = tween(320, easing = FastOutSlowInEasing),
                                    targetOffsetX = { -it / 8 },
                                ) + fadeOut(tween(160))
                        },
                        label = "logs-list-detail",
                        modifier = Modifier.fillMaxSize(),
                    ) { target ->
                        Column(Modifier.fillMaxSize()) {
                            // The header is built inside each animated state and picks its back
                            // action from that state's own target, not the live selection.
                            LogsHeader(
                                selected = target,
                                files = files,
                                onBack = {
                                    if (target != null) selected.value = null else onDismiss()
                                },
                                onShareAll = onShareAllLogs,
                                onDeleteAll = { showDeleteAllConfirm.value = true },
                                downloaded = downloaded,
                                onDownloadAll = {
                                    showSavedToast(onDownloadAllLogs())
                                    if (files.value.any { it.kind == LogFileKind.WINE }) {
                                        // After a bulk download, the toast shows the callback's
                                        // returned text, and the downloaded set is replaced by the
                                        // paths of all WINE entries. With no WINE entries, the set
                                        // is left unchanged.
                                        downloaded.value = files.value
                                            .filter { it.kind == LogFileKind.WINE }
                                            .map { it.file.absolutePath }
                                            .toSet()
                                    }
                                },
                            )

                            // Detail fills the height under the header through weight(1f);
                            // deleting from it also clears the selection, returning to the list.
                            if (target != null) {
                                LogDetailView(
                                    entry = target,
                                    onShare = { onShareLogFile(target) },
                                    onDownload = { showSavedToast(onDownloadLogFile(target)) },
                                    onDelete = {
                                        onDeleteLogFile(target)
                                        selected.value = null
                                    },
                                    onReadLogFile = onReadLogFile,
                                    scrollState = controllerScroll.scrollState,
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .fillMaxHeight()
                                        .weight(1f),
                                )
                            } else {
                                LazyColumn(
                                    modifier = Modifier.fillMaxSize(),
                                    state = controllerScroll.listState,
                                ) {
                                    // Rows are keyed by absolute path, so paths must be unique or
                                    // LazyColumn throws. A row shows as downloaded when its path
                                    // is in the set, and its own download adds that path. Row
                                    // delete only calls the callback; the rows reflect whatever
                                    // files holds.
                                    items(files.value, key = { it.file.absolutePath }) { entry ->
                                        LogListRow(
                                            entry = entry,
                                            downloaded = downloaded.value.contains(entry.file.absolutePath),
                                            onClick = {
                                                selected.value = entry
                                            },
                                            onShare = { onShareLogFile(entry) },
                                            onDownload = {
                                                val toast = onDownloadLogFile(entry)
                                                showSavedToast(toast)
                                                downloaded.value = downloaded.value + entry.file.absolutePath
                                            },
                                            onDelete = { onDeleteLogFile(entry) },
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
