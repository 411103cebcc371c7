/*
 * Renders the log browser body as a composable that is called with the current selection and picks
 * the view from that argument. In list mode it wraps the host's share, download and delete
 * callbacks so they also update the shared state holders: files, selected, downloaded and
 * showDeleteAllConfirm. Picking a file and going back only write selected and never switch views
 * directly.
 */
package com.caltania.cmod.feature.settings

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/**
 * Content body of [LogsBrowserDialog]: shows the [LogFileListView] while no
 * file is selected and the [LogDetailView] for the selected file otherwise.
 */
class LogsBrowserContent(
    private val files: MutableState<List<LogFileEntry>>,
    private val selected: MutableState<LogFileEntry?>,
    private val showDeleteAllConfirm: MutableState<Boolean>,
    private val downloaded: MutableState<Set<String>>,
    private val rightStick: MutableFloatState,
    private val onShareAllLogs: () -> Unit,
    private val onDownloadAllLogs: () -> String?,
    private val onShareLogFile: (LogFileEntry) -> Unit,
    private val onDownloadLogFile: (LogFileEntry) -> String?,
    private val onDeleteLogFile: (LogFileEntry) -> Unit,
    private val onReadLogFile: (LogFileEntry) -> String,
    private val onDismiss: () -> Unit,
    private val showSavedToast: (String) -> Unit,
) {
    @Composable
    operator fun invoke(
        it: AnimatedContentScope,
        current: LogFileEntry?,
    ) {
        if (current == null) {
            // Reading the state values here makes this call recompose when the listing or the
            // downloaded set changes.
            val currentFiles = files.value
            // The lambda has no keys, so one instance is kept across recompositions and always
            // writes to the same selected holder.
            val onSelectFile = remember {
                { entry: LogFileEntry -> selected.value = entry }
            }
            val onSkipShareAll = onShareAllLogs
            // A null path means nothing was saved, so no toast is shown.
            val onSkipDownloadAll = remember(onDownloadAllLogs, showSavedToast) {
                {
                    val path = onDownloadAllLogs()
                    if (path != null) showSavedToast(path)
                }
            }
            // This only raises the confirmation flag and deletes nothing itself.
            val onSkipDeleteAll = remember {
                { showDeleteAllConfirm.value = true }
            }
            val onSkipShareFile = onShareLogFile
            val currentDownloaded = downloaded.value
            // On success the file's absolutePath is added to the downloaded set, so downloading
            // the same file twice leaves a single entry: {"/a"} + "/a" stays {"/a"}.
            val onSkipDownloadFile = remember(onDownloadLogFile, showSavedToast) {
                { entry: LogFileEntry ->
                    val path = onDownloadLogFile(entry)
                    if (path != null) {
                        downloaded.value = downloaded.value + entry.absolutePath
                        showSavedToast(path)
                    }
                }
            }
            // If onDeleteLogFile throws, the filter is skipped and the listing keeps the entry.
            val onSkipDeleteFile = remember(onDeleteLogFile) {
                { entry: LogFileEntry ->
                    onDeleteLogFile(entry)
                    // Drop the deleted entry from the listing by path
                    files.value = files.value.filterNot { it.absolutePath == entry.absolutePath }
                }
            }
            LogFileListView(
                files = currentFiles,
                onSelectFile = onSelectFile,
                onSkipShareAll = onSkipShareAll,
                onSkipDownloadAll = onSkipDownloadAll,
                onSkipDeleteAll = onSkipDeleteAll,
                onSkipShareFile = onSkipShareFile,
                downloaded = currentDownloaded,
                onSkipDownloadFile = onSkipDownloadFile,
                onSkipDeleteFile = onSkipDeleteFile,
                onDismiss = onDismiss,
            )
        } else {
            val onBack = remember {
                { selected.value = null }
            }
            // The stick value is read as a plain float here, so each change to rightStick
            // recomposes the detail view.
            LogDetailView(
                entry = current,
                onBack = onBack,
                onDismiss = onDismiss,
                readLogFile = onReadLogFile,
                rightStick = rightStick.floatValue,
            )
        }
    }
}
