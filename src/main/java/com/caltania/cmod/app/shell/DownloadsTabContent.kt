/*
 * Draws the downloads tab: a row of queue buttons above a list of downloads sorted by id, or an
 * empty-state message when there are none. When no download is selected, the buttons act on the
 * whole queue; when one is selected, they act on that download. Clicks go to DownloadService.
 * Cancelling takes two steps: the cancel button stores a request in cancelWarningRequest, a
 * warning menu appears while that request is set, and confirming clears it, cancels, and drops the
 * selection. Reading tick makes statuses pulled from each download's statusFlow refresh on every
 * tick.
 */
package com.caltania.cmod.app.shell

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.caltania.cmod.R
import com.caltania.cmod.app.service.DownloadService
import com.caltania.cmod.app.service.NetworkMonitor
import com.caltania.cmod.feature.stores.steam.data.DownloadInfo
import com.caltania.cmod.feature.stores.steam.enums.DownloadPhase
import com.caltania.cmod.shared.ui.toast.WinToast

/**
 * Holds everything the tab needs from its caller; tick and cancelWarningRequest are state shared
 * with the caller, and a null selectedId puts every button into whole-queue mode.
 */
internal class DownloadsTabContent(
    private val bridge: DownloadsNavBridge,
    private val downloads: SnapshotStateList<Pair<String, DownloadInfo>>,
    private val activity: UnifiedActivity,
    private val selectedId: String?,
    private val animationsActive: Boolean,
    private val onSelectDownload: (String?) -> Unit,
    private val tick: MutableIntState,
    private val cancelWarningRequest: MutableState<DownloadCancelRequest?>,
) {
    @Composable
    @Suppress("CyclomaticComplexMethod", "LongMethod")
    operator fun invoke() {
        // Watches pointer events in the Initial pass, which runs before children see them, and
        // calls bridge.restoreScroll for each one without consuming it, so taps still reach the
        // buttons and list items.
        val restoreStart: suspend PointerInputScope.() -> Unit = remember(bridge) {
            {
                awaitPointerEventScope {
                    // Loops until the pointer-input coroutine is cancelled when the modifier
                    // leaves composition.
                    while (true) {
                        awaitPointerEvent(PointerEventPass.Initial)
                        bridge.restoreScroll()
                    }
                }
            }
        }
        val scrollModifier = Modifier
            .fillMaxSize()
            .windowInsetsPadding(
                WindowInsets.navigationBars.only(WindowInsetsSides.Bottom),
            ).tabScreenPadding(DownloadsHeaderTopPadding)
            .pointerInput(Unit, restoreStart)
        Column(
            modifier = scrollModifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Read so the tab recomposes on each tick.
            tick.intValue
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterHorizontally),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Null when nothing is selected or the selected id is not in the list; in that
                // case every flag below that depends on it is false.
                val selectedDownloadStatus = downloads
                    .firstOrNull { (id, _) -> id == selectedId }
                    ?.second
                    ?.statusFlow
                    ?.value
                // FAILED counts as resumable, so a failed download goes through resumeDownload;
                // the FAILED check on the label comes first so the button says Retry, not Resume.
                val selectedIsResumable =
                    selectedDownloadStatus == DownloadPhase.PAUSED || selectedDownloadStatus == DownloadPhase.FAILED
                val selectedIsCompleted = selectedDownloadStatus == DownloadPhase.COMPLETE
                val selectedIsCancelled = selectedDownloadStatus == DownloadPhase.CANCELLED
                // Pausable means not finished: PAUSED and FAILED downloads stay in this list, only
                // COMPLETE and CANCELLED are left out.
                val pausableDownloads = downloads.filter { (_, info) ->
                    val status = info.statusFlow.value
                    status != DownloadPhase.COMPLETE && status != DownloadPhase.CANCELLED
                }
                // The isNotEmpty guard is needed because all() on an empty list is true. Example:
                // one PAUSED and one FAILED gives Resume all; adding one that is still downloading
                // gives Pause all.
                val allPausableDownloadsPaused = pausableDownloads.isNotEmpty() && pausableDownloads.all { (_, info) ->
                    val status = info.statusFlow.value
                    status == DownloadPhase.PAUSED || status == DownloadPhase.FAILED
                }
                val pauseResumeLabel = if (selectedId == null) {
                    if (allPausableDownloadsPaused) {
                        stringResource(R.string.downloads_queue_resume_all)
                    } else {
                        stringResource(R.string.downloads_queue_pause_all)
                    }
                } else {
                    when {
                        selectedDownloadStatus == DownloadPhase.FAILED -> stringResource(R.string.session_drawer_retry)
                        selectedIsResumable -> stringResource(R.string.session_drawer_resume)
                        else -> stringResource(R.string.session_drawer_pause)
                    }
                }
                val cancelLabel = if (selectedId == null) {
                    stringResource(R.string.downloads_queue_cancel_all)
                } else {
                    stringResource(R.string.common_ui_cancel)
                }
                val pauseResumeEnabled = if (selectedId == null) {
                    pausableDownloads.isNotEmpty()
                } else {
                    !selectedIsCompleted && !selectedIsCancelled
                }
                val cancelEnabled = if (selectedId == null) pausableDownloads.isNotEmpty() else (!selectedIsCompleted && !selectedIsCancelled)
                activity.DownloadsQueueButton(
                    label = pauseResumeLabel,
                    accent = Accent,
                    enabled = pauseResumeEnabled,
                    onClick = remember(selectedId, allPausableDownloadsPaused, selectedIsResumable, activity) {
                        {
                            // Only resuming needs the network, so pausing still works offline.
                            // Example: offline with a paused download selected shows the toast and
                            // sends nothing.
                            val shouldResume = if (selectedId == null) { allPausableDownloadsPaused } else { selectedIsResumable }
                            // Its branches mirror the label choice above, so the action always
                            // matches the text on the button.
                            val action = {
                                if (selectedId == null && allPausableDownloadsPaused) {
                                    DownloadService.resumeAll()
                                } else if (selectedId == null) {
                                    DownloadService.pauseAll()
                                } else if (selectedIsResumable) {
                                    DownloadService.resumeDownload(selectedId)
                                } else {
                                    DownloadService.pauseDownload(selectedId)
                                }
                            }
                            if (shouldResume && !NetworkMonitor.hasInternet.value) {
                                WinToast.show(activity, activity.getString(R.string.downloads_no_internet), 0)
                            } else {
                                action()
                            }
                        }
                    },
                )
                Box {
                    activity.DownloadsQueueButton(
                        label = cancelLabel,
                        accent = DangerRed,
                        enabled = cancelEnabled,
                        onClick = remember(selectedId, pausableDownloads) {
                            {
                                if (selectedId == null) {
                                    // The cancel-all request carries the pausable ids, but on
                                    // confirm only isCancelAll is used and cancelAll runs instead
                                    // of per-id cancels.
                                    cancelWarningRequest.value = DownloadCancelRequest(
                                        pausableDownloads.map { (id, _) -> id },
                                        true,
                                    )
                                } else {
                                    cancelWarningRequest.value = DownloadCancelRequest(
                                        listOf(selectedId),
                                        false,
                                    )
                                }
                            }
                        },
                    )
                    // The menu is composed only while a request is pending, which is why visible
                    // is passed as a constant true.
                    val request = cancelWarningRequest.value
                    if (request != null) {
                        activity.DownloadCancelWarningMenu(
                            visible = true,
                            onDismiss = remember { {
                                cancelWarningRequest.value = null
                            } },
                            onConfirm = remember(onSelectDownload) { {
                                // Reads the request again at confirm time because this lambda is
                                // remembered on onSelectDownload only and would otherwise keep an
                                // old request. Clearing it first hides the menu before any cancel
                                // is sent.
                                val activeRequest = cancelWarningRequest.value
                                cancelWarningRequest.value = null
                                val ids = activeRequest?.ids.orEmpty()
                                if (activeRequest?.isCancelAll == true) {
                                    DownloadService.cancelAll()
                                } else {
                                    ids.forEach(DownloadService::cancelDownload)
                                }
                                // Drops the selection after any confirmed cancel, so the buttons
                                // go back to whole-queue mode.
                                onSelectDownload(null)
                            } },
                            cancelAll = request.isCancelAll,
                        )
                    }
                }
                // Clear is enabled when any download has ended: COMPLETE, CANCELLED or FAILED. A
                // FAILED download therefore counts as clearable here and as pausable above.
                val hasQueueItemsToClear = downloads.any { (_, info) ->
                    val status = info.statusFlow.value
                    status == DownloadPhase.COMPLETE || status == DownloadPhase.CANCELLED || status == DownloadPhase.FAILED
                }
                activity.DownloadsQueueButton(
                    label = stringResource(R.string.downloads_queue_clear),
                    accent = Accent,
                    enabled = hasQueueItemsToClear,
                    onClick = remember {
                        {
                            DownloadService.clearCompletedDownloads()
                        }
                    },
                )
            }
            val listState = rememberLazyListState()
            // The safe cast gives null when the context is not a UnifiedActivity, and then the
            // effect below does nothing; density is read once per composition.
            val listScrollActivity = LocalContext.current as? UnifiedActivity
            val listScrollDensity = LocalContext.current
                .resources.displayMetrics.density
            // Keyed on listState, so it runs once for each list state and hands that state and the
            // density to the activity's consumeTabListScrollCommand.
            androidx.compose.runtime.LaunchedEffect(listState) {
                listScrollActivity?.consumeTabListScrollCommand(listScrollDensity, listState)
            }
            // Read so the tab recomposes on each tick.
            tick.intValue
            // Sorts by id string so the order does not depend on insertion order; the comparison
            // is by text, so "10" sorts before "9".
            val currentDownloads = downloads.sortedBy { it.first }
            if (currentDownloads.isEmpty()) {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center,
                ) {
                    activity.EmptyStateMessage(stringResource(R.string.downloads_queue_empty))
                }
            } else {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    state = listState,
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Ids serve as LazyColumn keys, which must be unique, so two entries with the
                    // same id in downloads would fail here; stable keys also keep each row's state
                    // when the order shifts.
                    items(
                        count = currentDownloads.size,
                        key = { index -> currentDownloads[index].first },
                        contentType = { null },
                        itemContent = { index ->
                            val (itemId, info) = currentDownloads[index]
                            activity.DownloadQueueItem(
                                id = itemId,
                                info = info,
                                selected = selectedId == itemId,
                                animationsActive = animationsActive,
                                onClick = { onSelectDownload(itemId) },
                            )
                        },
                    )
                }
            }
        }
    }
}
