/*
 * Shows a full-screen dialog for browsing log files. LogsBrowserDialog keeps the file list, the
 * selected entry, the delete-all flag and the downloaded set as remembered state, and passes them
 * with the caller's callbacks to LogsBrowserBoxContent. logsBrowserEntryContent wraps
 * LogsBrowserContent into a lambda that takes the selected entry. LogFileListView draws the list
 * with its bulk and per-file actions, LogDetailView draws one file's text and scrolls it from a
 * stick value, and LogAction is the small tappable label both use. A file's absolute path is its
 * identity here: it keys the list rows and is what the downloaded set holds.
 */
package com.caltania.cmod.feature.settings

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.caltania.cmod.R
import com.caltania.cmod.feature.stores.steam.Accent
import com.caltania.cmod.feature.stores.steam.CardBorder
import com.caltania.cmod.feature.stores.steam.DangerRed
import com.caltania.cmod.feature.stores.steam.TextPrimary
import com.caltania.cmod.feature.stores.steam.TextSecondary
import com.caltania.cmod.shared.ui.dialog.PopupDialog
import java.io.File

/** Where a log file comes from. */
enum class LogFileKind { WINE, APP }

/** One log file the logs browser lists. */
data class LogFileEntry(val file: File, val kind: LogFileKind) {
    /**
     * Read from the File each time it is accessed; this string is both the LazyColumn key and the
     * value checked against the downloaded set, so two entries for one path would clash.
     */
    val absolutePath: String get() = file.absolutePath
}

/** Builds the content [LogsBrowserBoxContent] animates: the list for null, else that file. */
internal fun logsBrowserEntryContent(
    onShareAllLogs: () -> Unit,
    onDownloadAllLogs: () -> String?,
    showSavedToast: (String?) -> Unit,
    onShareLogFile: (LogFileEntry) -> Unit,
    onDownloadLogFile: (LogFileEntry) -> String?,
    onDeleteLogFile: (LogFileEntry) -> Unit,
    onDismiss: () -> Unit,
    onReadLogFile: (LogFileEntry) -> String,
    files: MutableState<List<LogFileEntry>>,
    selected: MutableState<LogFileEntry?>,
    showDeleteAll: MutableState<Boolean>,
    downloaded: MutableState<Set<String>>,
    rightStick: MutableFloatState,
): @Composable AnimatedContentScope.(LogFileEntry?) -> Unit {
    // Arguments are positional and in a different order from this function's parameters, so they
    // must follow LogsBrowserContent's own declaration; it is built once for each call of this
    // function.
    val content = LogsBrowserContent(
        files, selected, showDeleteAll, downloaded, rightStick, onShareAllLogs, onDownloadAllLogs,
        onShareLogFile, onDownloadLogFile, onDeleteLogFile, onReadLogFile, onDismiss, showSavedToast,
    )
    // Passes the lambda's AnimatedContentScope receiver on as the first argument, so content sees
    // the same scope the animation supplies.
    return { entry -> content(this, entry) }
}

/**
 * The logs browser dialog: lists [initialFiles]; a file opens its text. Share, save and delete act
 * on one file or all; deleting all asks first.
 */
@Composable
fun LogsBrowserDialog(
    initialFiles: List<LogFileEntry>,
    onShareAllLogs: () -> Unit,
    onDownloadAllLogs: () -> String?,
    showSavedToast: (String?) -> Unit,
    onShareLogFile: (LogFileEntry) -> Unit,
    onDownloadLogFile: (LogFileEntry) -> String?,
    onDeleteLogFile: (LogFileEntry) -> Unit,
    onDeleteAllLogs: () -> Unit,
    onReadLogFile: (LogFileEntry) -> String,
    onDismiss: () -> Unit,
    rightStick: MutableFloatState = remember { mutableFloatStateOf(0f) },
) {
    // Seeded only once, so a later change to initialFiles is ignored while the dialog stays
    // composed; only the code handed this state, or the delete-all confirm below, changes the
    // list.
    val files = remember { mutableStateOf(initialFiles) }
    val selected = remember { mutableStateOf<LogFileEntry?>(null) }
    val showDeleteAllConfirm = remember { mutableStateOf(false) }
    // Holds absolute paths; LogFileListView appends a check mark to any entry whose path is in
    // this set.
    val downloaded = remember { mutableStateOf(emptySet<String>()) }
    // Turning off the platform width lets the dialog span the window, and the padding below then
    // sets its 16 dp side and 12 dp top and bottom margins.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        BoxWithConstraints(
            modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp, vertical = 12.dp),
            contentAlignment = Alignment.Center,
        ) {
            // LogsBrowserBoxContent returns a function, which is called at once with the
            // BoxWithConstraints scope as its receiver.
            LogsBrowserBoxContent(
                selected, onShareAllLogs, onDownloadAllLogs, showSavedToast, onShareLogFile,
                onDownloadLogFile, onDeleteLogFile, onDismiss, onReadLogFile, files,
                showDeleteAllConfirm, downloaded, rightStick,
            )(this)
        }
    }
    // Composed outside the Dialog block and shown only while the flag is true; nothing in this
    // function sets it true, as the flag is only handed to LogsBrowserBoxContent.
    if (showDeleteAllConfirm.value) {
        PopupDialog(
            title = stringResource(R.string.settings_debug_delete_logs_confirm_title),
            message = stringResource(R.string.settings_debug_delete_logs_confirm_message),
            confirmLabel = stringResource(R.string.common_ui_remove),
            confirmContentColor = DangerRed,
            onConfirm = {
                onDeleteAllLogs()
                files.value = emptyList()
                showDeleteAllConfirm.value = false
            },
            onDismiss = { showDeleteAllConfirm.value = false },
        )
    }
}

/** The list of log files with the actions on all of them and on each one. */
@Composable
fun LogFileListView(
    files: List<LogFileEntry>,
    onSelectFile: (LogFileEntry) -> Unit,
    onSkipShareAll: () -> Unit,
    onSkipDownloadAll: () -> Unit,
    onSkipDeleteAll: () -> Unit,
    onSkipShareFile: (LogFileEntry) -> Unit,
    downloaded: Set<String>,
    onSkipDownloadFile: (LogFileEntry) -> Unit,
    onSkipDeleteFile: (LogFileEntry) -> Unit,
    onDismiss: () -> Unit,
) {
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                stringResource(R.string.settings_debug_logs_browser_title),
                color = TextPrimary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
                modifier = Modifier.weight(1f),
            )
            LogAction(stringResource(R.string.common_ui_close), TextSecondary, onDismiss)
        }
        // With no files, only the title row and the message are drawn; returning from the Column
        // lambda skips the bulk actions and the list.
        if (files.isEmpty()) {
            Text(stringResource(R.string.settings_debug_no_logs_available), color = TextSecondary, fontSize = 13.sp)
            return@Column
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            LogAction(stringResource(R.string.settings_debug_share_all_logs_short), Accent, onSkipShareAll)
            LogAction(stringResource(R.string.settings_debug_download_all_logs_short), Accent, onSkipDownloadAll)
            LogAction(stringResource(R.string.settings_debug_delete_all_logs_short), DangerRed, onSkipDeleteAll)
        }
        LazyColumn(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // LazyColumn needs unique keys, so two entries sharing one absolute path would fail;
            // stable keys also keep each row's state tied to its file when others are removed.
            items(files, key = { it.absolutePath }) { entry ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(10.dp))
                        .background(CardBorder)
                        .clickable { onSelectFile(entry) }
                        .padding(horizontal = 10.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // For example, "app.log" with its path in downloaded reads "app.log ✓", and
                    // without it just "app.log".
                    Text(
                        entry.file.name + if (entry.absolutePath in downloaded) " ✓" else "",
                        color = TextPrimary, fontSize = 13.sp, modifier = Modifier.weight(1f),
                    )
                    // Each label has its own clickable, which takes the tap, so these run their
                    // action instead of opening the file.
                    LogAction(stringResource(R.string.settings_debug_share_logs), Accent) { onSkipShareFile(entry) }
                    LogAction(stringResource(R.string.settings_debug_download_logs), Accent) { onSkipDownloadFile(entry) }
                    LogAction(stringResource(R.string.settings_debug_delete_logs), DangerRed) { onSkipDeleteFile(entry) }
                }
            }
        }
    }
}

/** The text of one log file; the right stick scrolls it. */
@Composable
fun LogDetailView(
    entry: LogFileEntry,
    onBack: () -> Unit,
    onDismiss: () -> Unit,
    readLogFile: (LogFileEntry) -> String,
    rightStick: Float,
) {
    // Reads the file once for each entry, on the composition thread; recompositions for a new
    // stick value reuse the text, and only a different entry reads again.
    val text = remember(entry) { readLogFile(entry) }
    val scroll = rememberScrollState()
    // Keyed on the stick value, so each change cancels the running loop and starts a new one; a
    // value of 0 ends scrolling at once.
    LaunchedEffect(rightStick) {
        while (rightStick != 0f) {
            // Moves 60 px per frame at full deflection; at 0.5 that is 30 px a frame, or 1800 px a
            // second at 60 frames a second, and negative values scroll up.
            scroll.scrollBy(rightStick * 60f)
            // Waits for the next frame, so scrolling advances once per frame instead of in a tight
            // loop.
            withFrameNanos { }
        }
    }
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            LogAction(stringResource(R.string.common_ui_back), TextSecondary, onBack)
            Text(
                entry.file.name, color = TextPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                modifier = Modifier.weight(1f).padding(horizontal = 8.dp),
            )
            LogAction(stringResource(R.string.common_ui_close), TextSecondary, onDismiss)
        }
        // The whole file is a single monospace Text inside the vertical scroll, so its full height
        // is the range the stick loop scrolls through.
        Text(
            text, color = TextPrimary, fontSize = 11.sp, fontFamily = FontFamily.Monospace,
            modifier = Modifier.fillMaxWidth().verticalScroll(scroll),
        )
    }
}

/**
 * Clip comes before clickable, so the ripple follows the rounded corners, and padding inside the
 * clickable makes the tap target bigger than the text.
 */
@Composable
private fun LogAction(label: String, color: androidx.compose.ui.graphics.Color, onClick: () -> Unit) {
    Text(
        label, color = color, fontSize = 12.sp, fontWeight = FontWeight.Medium,
        modifier = Modifier.clip(RoundedCornerShape(8.dp)).clickable(onClick = onClick).padding(horizontal = 8.dp, vertical = 6.dp),
    )
}
