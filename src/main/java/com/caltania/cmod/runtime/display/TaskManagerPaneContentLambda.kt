/*
 * Renders the task manager pane: a CPU and RAM header, a column header, and then either an empty
 * message or a scrolling list of process cards. The class captures the shared Compose state and
 * listener once, and its invoke function reads them on every recomposition. User actions do one of
 * three things: they write back into the shared state (new-task dialog, expanded affinity row,
 * pending affinities, process pending end), they call the XServerDrawerActionListener directly, or
 * they do both, as the affinity change does.
 */
package com.caltania.cmod.runtime.display

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caltania.cmod.R

/**
 * Holds no state of its own. Every MutableState and SnapshotStateMap is owned by the caller, so
 * writes here are seen by whoever else reads them.
 */
internal class TaskManagerPaneContentLambda(
    private val paneScale: Float,
    private val taskManagerState: TaskManagerPaneState,
    private val onClose: () -> Unit,
    private val listener: XServerDrawerActionListener,
    private val showNewTaskDialog: MutableState<Boolean>,
    private val pendingAffinities: SnapshotStateMap<Int, PendingTaskAffinity>,
    private val affinityCoreCount: Int,
    private val expandedAffinityPid: MutableState<Int?>,
    private val processPendingEnd: MutableState<TaskManagerProcess?>,
) {
    @Composable
    operator fun invoke() {
        // Every size is a base value times paneScale, so a paneScale of 1.5 gives 18dp horizontal
        // padding, 15dp vertical padding and 15dp spacing.
        Column(
            modifier = Modifier.fillMaxSize().padding(
                horizontal = (12f * paneScale).dp,
                vertical = (10f * paneScale).dp
            ),
            verticalArrangement = Arrangement.spacedBy(
                (10f * paneScale).dp
            ),
        ) {
            // The header only displays taskManagerState values. Its run button just sets
            // showNewTaskDialog to true and leaves opening the dialog to the code that observes
            // that flag.
            TaskManagerHeader(
                cpuUsagePercent = taskManagerState.cpuPercent,
                cpuCoreCount = taskManagerState.cpuCoreCount,
                cpuCorePercents = taskManagerState.cpuCorePercents,
                ramUsagePercent = taskManagerState.memoryPercent,
                ramUsageDetail = taskManagerState.memoryDetail,
                onRunClick = { showNewTaskDialog.value = true },
                onClose = onClose,
                onAffinityClick = TaskManagerCpuExpandedFunction(listener),
            )
            TaskManagerProcessHeader()
            // weight(1f, true) makes this box fill the height left after the two headers, so the
            // process list scrolls inside that space rather than pushing the headers off the pane.
            Box(
                modifier =
                    Modifier.weight(
                        1f,
                        true,
                    ).fillMaxWidth(),
                contentAlignment =
                    Alignment.TopStart,
            ) {
                // With no processes, a centred message is shown 24dp times paneScale below the
                // column header.
                if (taskManagerState.processes.isEmpty()) run {
                    Text(
                        text =
                            stringResource(
                                R.string.common_ui_no_items_to_display,
                            ),
                        modifier =
                            Modifier.fillMaxWidth().padding(
                                start =
                                    0.dp,
                                top =
                                    (24f * paneScale).dp,
                                end =
                                    0.dp,
                                bottom =
                                    0.dp,
                            ),
                        color =
                            DrawerTextSecondary,
                        fontSize =
                            (13f * paneScale).sp,
                        textAlign =
                            TextAlign.Center,
                    )
                } else Column(
                    modifier =
                        Modifier
                            .fillMaxSize()
                            .verticalScroll(
                                rememberScrollState(
                                    0,
                                ),
                            ),
                    verticalArrangement =
                        Arrangement.spacedBy(
                            (12f * paneScale).dp,
                        ),
                ) {
                    for (process in taskManagerState.processes) {
                        // Keyed by pid so each card keeps its remembered callbacks
                        key(process.pid) {
                            // The loop variable is copied into processKey, and the lambdas below
                            // capture that copy for this pid.
                            val processKey = process
                            // A pending entry for this pid takes precedence over the mask reported
                            // in the process list. Nothing here removes entries, so the pending
                            // mask stays in effect for as long as the map holds it.
                            val pending =
                                pendingAffinities[processKey.pid]
                            val effectiveAffinity =
                                pending?.affinityMask
                                    ?: processKey.affinityMask
                            TaskManagerProcessCard(
                                process = processKey,
                                isAffinityExpanded =
                                    expandedAffinityPid.value == processKey.pid,
                                selectedAffinityMask =
                                    effectiveAffinity,
                                cpuCount =
                                    affinityCoreCount,
                                onAffinityToggle = {
                                    expandedAffinityPid.value =
                                        if (expandedAffinityPid.value == processKey.pid) {
                                            null
                                        } else {
                                            processKey.pid
                                        }
                                },
                                onAffinityChange = {
                                    pendingAffinities[processKey.pid] =
                                        PendingTaskAffinity(
                                            affinityMask =
                                                it,
                                            updatedAtMillis =
                                                System.currentTimeMillis(),
                                        )
                                    listener.onTaskManagerSetAffinity(
                                        processKey.pid,
                                        it,
                                    )
                                },
                                onEndTask = {
                                    processPendingEnd.value =
                                        processKey
                                },
                                onBringToFront = { listener.onTaskManagerBringToFront(processKey.name) },
                            )
                        }
                    }
                }
            }
        }
    }
}
