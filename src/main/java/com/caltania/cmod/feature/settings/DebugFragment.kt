/*
 * Builds the Debug settings page, which has two parts: a picker for Wine debug channels, saved as
 * a comma-joined preference, and a browser over the app's log folder that can read, share, save to
 * Downloads and delete files. The companion functions work without a fragment: the log folder, new
 * Wine log files, the saved channels, and the WINEDEBUG value built from them. DebugScreen keeps
 * which dialog is open. The channel dialog writes through the wineDebugChannels setter and also
 * updates its local copy, so the row summary follows at once. The logs dialog gets the fragment's
 * file methods as callbacks.
 */
package com.caltania.cmod.feature.settings

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import com.caltania.cmod.R
import com.caltania.cmod.app.shell.UnifiedActivity
import com.caltania.cmod.feature.stores.steam.CardDark
import com.caltania.cmod.feature.stores.steam.TextPrimary
import com.caltania.cmod.feature.stores.steam.TextSecondary
import com.caltania.cmod.shared.android.scrollActiveGridItemIntoView
import com.caltania.cmod.shared.ui.focus.rememberSettingsContentNav
import com.caltania.cmod.shared.ui.nav.DialogPaneNav
import com.caltania.cmod.shared.ui.nav.LocalPaneNav
import com.caltania.cmod.shared.ui.nav.PaneNavRegistry
import com.caltania.cmod.shared.ui.nav.paneNavItem
import com.caltania.cmod.shared.ui.toast.WinToast
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** The Debug settings page: the Wine debug channels and the logs browser. */
class DebugFragment : Fragment() {
    /**
     * Looked up on each access, so it needs the fragment to be attached.
     */
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(requireContext())

    /** Where Wine and the app write their log files. */
    val logsDir: File get() = logsDir(requireContext())

    /**
     * An empty list is saved as "". On reading, "" splits to [""], which the blank filter removes,
     * so a cleared choice stays empty instead of falling back to the defaults. apply() writes in
     * the background.
     */
    var wineDebugChannels: List<String>
        get() = wineDebugChannels(requireContext())
        set(value) = prefs.edit().putString(PREF_WINE_DEBUG_CHANNELS, value.joinToString(",")).apply()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        ComposeView(requireContext()).apply { setContent { DebugScreen() } }

    /**
     * listFiles returns null when the folder is missing, which gives an empty list. Files are
     * sorted newest first, and names starting with "wine", as newWineLog creates, are marked WINE.
     */
    fun logFiles(): List<LogFileEntry> =
        (logsDir.listFiles()?.filter { it.isFile } ?: emptyList())
            .sortedByDescending { it.lastModified() }
            .map { LogFileEntry(it, if (it.name.startsWith("wine")) LogFileKind.WINE else LogFileKind.APP) }

    /**
     * The whole file is read into memory before keepEnd trims it to the last MAX_SHOWN_CHARS.
     */
    fun readLogFile(entry: LogFileEntry): String = keepEnd(entry.file.readText(), MAX_SHOWN_CHARS)

    /** The text, or only its last [maxChars] under the truncation line when it is longer. */
    private fun keepEnd(text: String, maxChars: Int): String {
        // For example, with 200,000 as the limit, a 250,000-character text keeps its last 200,000
        // characters. The notice line is added on top, so the result is slightly longer than
        // maxChars.
        if (text.length <= maxChars) return text
        return getString(R.string.settings_debug_log_truncated) + "\n" + text.takeLast(maxChars)
    }

    fun shareLogs(entries: List<LogFileEntry>) {
        if (entries.isEmpty()) return
        // Each file gets a "== name ==" header. Files are separated by a blank line and appear in
        // the order given, which is newest first from logFiles.
        val logs = entries.joinToString("\n\n") { "== ${it.file.name} ==\n" + it.file.readText() }
        // Trimming keeps the end of the joined text, so with many logs the oldest files drop out
        // first.
        val text = keepEnd(logs, MAX_SHARED_CHARS)
        val send = Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, getString(R.string.settings_debug_logs_subject))
            .putExtra(Intent.EXTRA_TEXT, text)
        startActivity(Intent.createChooser(send, getString(R.string.settings_debug_share_logs)))
    }

    /** Copies the logs to the device's Downloads folder; returns the folder written, or null. */
    fun saveLogs(entries: List<LogFileEntry>): String? {
        // With no entries, nothing is written and the caller gets null, so no toast is shown.
        if (entries.isEmpty()) return null
        val target = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "logs")
        return runCatching {
            // copyTo creates the missing "logs" folder and replaces files with the same name. Any
            // failure, such as missing storage permission, gives null, but files copied before the
            // failure stay in place.
            entries.forEach { it.file.copyTo(File(target, it.file.name), overwrite = true) }
            target.absolutePath
        }.getOrNull()
    }

    fun deleteLogFile(entry: LogFileEntry) {
        // The result of delete is ignored; a file that could not be deleted just shows up again in
        // the next listing.
        entry.file.delete()
    }

    @Composable
    private fun DebugScreen() {
        var showChannels by remember { mutableStateOf(false) }
        var showLogs by remember { mutableStateOf(false) }
        // Read from preferences once per composition. After that, save keeps this copy in step
        // with the preference.
        var channels by remember { mutableStateOf(wineDebugChannels) }
        val navBridge = (requireActivity() as? UnifiedActivity)?.settingsNavBridge
        CompositionLocalProvider(LocalPaneNav provides rememberSettingsContentNav(navBridge)) {
            Column(
                modifier = Modifier.fillMaxSize().padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // With no channels selected, the summary shows the "none selected" text instead of
                // an empty string.
                DebugRow(
                    stringResource(R.string.settings_debug_wine_channels_title),
                    channels.joinToString(", ").ifEmpty {
                        stringResource(R.string.settings_debug_no_channels_selected)
                    },
                ) { showChannels = true }
                DebugRow(
                    stringResource(R.string.settings_debug_logs_browser_title),
                    stringResource(R.string.settings_debug_wine_logs_subtitle),
                ) { showLogs = true }
            }
        }
        // All the state below is created when the dialog opens and dropped when it closes, so each
        // opening starts from the saved channels.
        if (showChannels) {
            val selected = remember { mutableStateOf(channels.toSet()) }
            val gridState = rememberLazyGridState()
            val chipRegistry = remember { PaneNavRegistry() }
            val footerRegistry = remember { PaneNavRegistry() }
            val footerZone = remember { mutableStateOf(false) }
            val viewportTop = remember { mutableStateOf(0f) }
            val viewportHeight = remember { mutableIntStateOf(0) }
            val density = LocalDensity.current
            // Writes the preference and the local state together, so the DebugRow summary updates
            // without a reload.
            val save = { picked: List<String> -> wineDebugChannels = picked; channels = picked }
            // Down from the last chip row enters the footer; up from the footer returns to the chips.
            chipRegistry.onEdgeDown = { footerZone.value = true; footerRegistry.reset(); footerRegistry.activate() }
            footerRegistry.onEdgeUp = { footerZone.value = false }
            // Runs again on every move of the active chip, scrolling the grid so that chip stays
            // visible.
            LaunchedEffect(chipRegistry.activeRow, chipRegistry.activeCol) {
                scrollActiveGridItemIntoView(chipRegistry, density, footerZone, viewportHeight, viewportTop, gridState)
            }
            Dialog(
                onDismissRequest = { showChannels = false },
                properties = DialogProperties(usePlatformDefaultWidth = false),
            ) {
                CompositionLocalProvider(LocalPaneNav provides chipRegistry) {
                    // Controller input goes to the footer's registry while footerZone is set,
                    // otherwise to the chips. Confirm saves in WINE_CHANNELS order, not in the
                    // order the chips were picked.
                    DialogPaneNav(
                        registry = if (footerZone.value) footerRegistry else chipRegistry,
                        onDismiss = { showChannels = false },
                        onConfirm = { save(WINE_CHANNELS.filter { it in selected.value }); showChannels = false },
                    )
                    // WineChannelsDialogContent returns a composable lambda, which the trailing ()
                    // calls.
                    WineChannelsDialogContent(
                        WINE_CHANNELS, selected, gridState, footerRegistry, viewportTop, viewportHeight,
                        { showChannels = false },
                        save,
                    )()
                }
            }
        }
        if (showLogs) {
            val context = requireContext()
            // The initial list is taken once per opening. The "all" actions list the folder again
            // each time, so they include files written since then.
            LogsBrowserDialog(
                initialFiles = remember { logFiles() },
                onShareAllLogs = { shareLogs(logFiles()) },
                onDownloadAllLogs = { saveLogs(logFiles()) },
                showSavedToast = { path ->
                    if (path != null) WinToast.show(context, getString(R.string.settings_debug_logs_saved, path))
                },
                onShareLogFile = { shareLogs(listOf(it)) },
                onDownloadLogFile = { saveLogs(listOf(it)) },
                onDeleteLogFile = ::deleteLogFile,
                onDeleteAllLogs = {
                    logFiles().forEach(::deleteLogFile)
                    WinToast.show(context, R.string.settings_debug_logs_deleted)
                },
                onReadLogFile = ::readLogFile,
                onDismiss = { showLogs = false },
                rightStick = remember { mutableFloatStateOf(0f) },
            )
        }
    }

    @Composable
    private fun DebugRow(title: String, summary: String, onClick: () -> Unit) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .paneNavItem(cornerRadius = 14.dp, onClick = onClick)
                .clip(RoundedCornerShape(14.dp))
                .background(CardDark)
                .clickable(onClick = onClick)
                .padding(14.dp),
        ) {
            Text(title, color = TextPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            Text(summary, color = TextSecondary, fontSize = 12.sp)
        }
    }

    companion object {
        /**
         * The preference key the channel list is stored under.
         */
        const val PREF_WINE_DEBUG_CHANNELS = "wine_debug_channels"
        private const val DEFAULT_CHANNELS = "warn,err,fixme"
        /**
         * Limit for the viewer; sharing uses the smaller MAX_SHARED_CHARS.
         */
        private const val MAX_SHOWN_CHARS = 200_000
        // A shared text travels in one binder transaction (about 1 MB), twice with its ClipData copy.
        const val MAX_SHARED_CHARS = 100_000

        /** Where Wine and the app write their log files. */
        fun logsDir(context: Context): File = File(context.getExternalFilesDir(null) ?: context.filesDir, "logs")

        /** A new log file for a session's Wine output, named after the time it starts. */
        fun newWineLog(context: Context): File {
            // The timestamp uses the US locale, so its digits are ASCII on every device. The name
            // starts with "wine", which is what logFiles uses to mark a file as WINE.
            val time = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date())
            return File(logsDir(context).apply { mkdirs() }, "wine-$time.log")
        }

        /** The saved Wine debug channels. */
        fun wineDebugChannels(context: Context): List<String> =
            PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PREF_WINE_DEBUG_CHANNELS, DEFAULT_CHANNELS)!!.split(',').filter { it.isNotBlank() }

        /**
         * The saved channels as Wine's WINEDEBUG takes them: a class (err, warn, fixme, trace) on every
         * channel, any other channel with every class; with none, Wine prints no debug output.
         */
        fun wineDebug(context: Context): String =
            wineDebugChannels(context)
                .joinToString(",") { if (it in listOf("err", "warn", "fixme", "trace")) "$it+all" else "+$it" }
                .ifEmpty { "-all" }

        /** The Wine debug channels offered for logging. */
        val WINE_CHANNELS = listOf(
            "warn", "err", "fixme", "trace", "loaddll", "module", "file", "reg", "seh", "heap", "thread",
            "sync", "process", "dll", "d3d", "d3d11", "dxgi", "vulkan", "opengl", "x11drv", "dinput",
            "xinput", "hid", "winmm", "dsound", "mmdevapi", "wininet", "winsock", "timestamp", "tid", "pid",
        )
    }
}
