/*
 * Builds the game manager dialogs for Steam, GOG and Epic, the cross-store downloads tab with its
 * queue rows, and the small helpers they share. Each manager dialog keeps its own state keyed to
 * the game's id, loads DLC and manifest sizes in effects, and hands everything to a content
 * composable that draws it and runs the actions. A running job is detected by watching the
 * download-record table, and that record turns off the dialog's install and update buttons. The
 * Steam dialog registers its update-check state in a per-activity map, so startUpdateCheck only
 * works while that dialog is composed. The downloads tab rebuilds its rows from the records each
 * time they change, and uses a store's live job only while that record is downloading.
 */
package com.caltania.cmod.app.shell

import android.content.Context
import android.widget.Toast
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.lifecycleScope
import com.caltania.cmod.R
import com.caltania.cmod.app.db.download.DownloadRecord
import com.caltania.cmod.app.service.download.DownloadCoordinator
import com.caltania.cmod.feature.stores.epic.data.EpicGame
import com.caltania.cmod.feature.stores.epic.service.EpicConstants
import com.caltania.cmod.feature.stores.epic.service.EpicManager
import com.caltania.cmod.feature.stores.epic.service.EpicService
import com.caltania.cmod.feature.stores.epic.service.EpicUpdateInfo
import com.caltania.cmod.feature.stores.gog.data.GOGDlcInfo
import com.caltania.cmod.feature.stores.gog.data.GOGGame
import com.caltania.cmod.feature.stores.gog.service.GOGConstants
import com.caltania.cmod.feature.stores.gog.service.GOGManifestSizes
import com.caltania.cmod.feature.stores.gog.service.GOGService
import com.caltania.cmod.feature.stores.gog.service.GOGUpdateInfo
import com.caltania.cmod.feature.stores.steam.data.DownloadInfo
import com.caltania.cmod.feature.stores.steam.data.SteamApp
import com.caltania.cmod.feature.stores.steam.enums.DownloadPhase
import com.caltania.cmod.feature.stores.steam.service.SteamService
import com.caltania.cmod.shared.android.DirectoryPickerDialog
import com.caltania.cmod.shared.ui.toast.WinToast
import java.io.File
import java.util.WeakHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber

internal val StatusOnline = Color(0xFF38D77A)
internal val StatusAway = Color(0xFFFFB547)

/** Colour stops of the moving stripes of an active download's bar. */
internal val DownloadChaseGradientStops: Array<Pair<Float, Color>> =
    arrayOf(0f to Accent, 0.5f to Color(0xFF7CCBFF), 1f to Accent)

internal val DownloadsHeaderTopPadding: Dp = 12.dp

/** Queue states of [DownloadCoordinator] that still hold a job. */
private val ACTIVE_RECORD_STATES = setOf(DownloadCoordinator.QUEUED, DownloadCoordinator.DOWNLOADING, DownloadCoordinator.PAUSED)

/** Asks before cancelling [ids]; [isCancelAll] when the whole queue is meant. */
data class DownloadCancelRequest(val ids: List<String>, val isCancelAll: Boolean)

/** Lets the downloads tab hand the scroll back after a touch took it. */
class DownloadsNavBridge {
    // Starts as a no-op, so restoreScroll does nothing until the tab content assigns a handler.
    var onRestoreScroll: () -> Unit = {}

    // Reads the current handler at call time, so a handler assigned later is still the one called.
    fun restoreScroll() = onRestoreScroll()
}

/** Free bytes of the volume [path] is (or would be) created on. */
internal fun availableBytesAt(path: String): Long {
    // Starts at the target itself, which may be a game folder that has not been created yet.
    var dir: File? = File(path)
    // Walks up to the nearest existing ancestor. For example, for /a/b/c where only /a exists, the
    // free space of /a is reported.
    while (dir != null && !dir.exists()) dir = dir.parentFile
    // Returns 0 when no ancestor exists, which disables install in the dialogs whenever the
    // install size is above zero.
    return dir?.usableSpace ?: 0L
}

/**
 * Follows [taskId] (a verify or update job) to its end and tells the user how it went: the
 * [completeText] or the [failedText], after the game's [title].
 */
fun UnifiedActivity.showTaskProgressPopup(
    taskId: DownloadInfo,
    title: String,
    completeText: String,
    failedText: String,
    isValidation: Boolean,
) {
    // The first toast comes at once. A verify job uses the verify-started text and any other job
    // uses the background hint, both after the title.
    WinToast.show(this, "$title: " + getString(if (isValidation) R.string.store_game_verify_started else R.string.store_game_progress_background_hint), Toast.LENGTH_SHORT)
    // Runs in the activity's lifecycle scope, so if the activity is destroyed first, the final
    // toast never shows.
    lifecycleScope.launch {
        // Suspends until the flow first shows one of the three end phases, then keeps that phase
        // as the result.
        val end = taskId.statusFlow.first { it == DownloadPhase.COMPLETE || it == DownloadPhase.FAILED || it == DownloadPhase.CANCELLED }
        // A cancelled job ends quietly. Only complete or failed jobs get the long second toast.
        if (end != DownloadPhase.CANCELLED) {
            WinToast.show(this@showTaskProgressPopup, "$title: " + if (end == DownloadPhase.COMPLETE) completeText else failedText, Toast.LENGTH_LONG)
        }
    }
}

/** Verifies an installed GOG game's files, with the progress popup. */
internal suspend fun UnifiedActivity.verifyGogGame(context: Context, app: GOGGame, activeGogDownloadText: String) =
    VerifyGogGameAction(this, context, app, activeGogDownloadText)()

/** The update state of the Steam manager dialog open on an activity, which [startUpdateCheck] fills. */
private class SteamUpdateCheck(
    val appId: Int,
    val updateInfo: MutableState<SteamService.SteamUpdateInfo?>,
    val updateStatusText: MutableState<String?>,
    val isChecking: MutableState<Boolean>,
    val coolingDown: MutableState<Boolean>,
    val availableText: String,
    val failedText: String,
    val noUpdateText: String,
)

/**
 * One entry per activity, so only the most recently registered Steam dialog can be updated. Weak
 * keys let a destroyed activity be collected even if its entry was never removed.
 */
private val steamUpdateChecks = WeakHashMap<UnifiedActivity, SteamUpdateCheck>()

/**
 * Checks Steam for an update of [appId] and shows the result in its open manager dialog; a new
 * check is refused for a few seconds after one ends.
 */
fun UnifiedActivity.startUpdateCheck(appId: Int, name: String) {
    // Returns without doing anything when no Steam dialog is registered, or when the open dialog
    // belongs to a different app.
    val check = steamUpdateChecks[this]?.takeIf { it.appId == appId } ?: return
    // Refuses a second check while one is running, and during the cooldown that follows each
    // check.
    if (check.isChecking.value || check.coolingDown.value) return
    lifecycleScope.launch {
        // Setting this before the network call lets the dialog show the checking state right away.
        // The old status text is cleared so a stale result is not shown.
        check.isChecking.value = true
        check.updateStatusText.value = null
        try {
            // The network lookup runs on the IO dispatcher, off the main thread.
            val latest = withContext(Dispatchers.IO) { fetchSteamUpdateInfo(appId) }
            applyUpdateStatus(latest, check.availableText, check.failedText, check.updateInfo, check.updateStatusText)
            // The no-update toast shows only when there is no update and no message. A result with
            // a message is left for applyUpdateStatus to show.
            if (!latest.hasUpdate && latest.message == null) showNoUpdateToast(this@startUpdateCheck, check.noUpdateText)
        } catch (e: Exception) {
            // Any exception ends up here, logged with the game's name and id, and is shown as the
            // failed status.
            Timber.w(e, "Update check of %s (%d) failed", name, appId)
            applyUpdateFailedStatus(check.updateStatusText, check.failedText)
        } finally {
            // Runs on both the success path and the failure path, so the checking flag always
            // drops before the cooldown starts.
            check.isChecking.value = false
        }
        // The cooldown starts only after the check ends. For example, a check that takes 2 s
        // blocks new checks for about 7 s in total from the tap.
        check.coolingDown.value = true
        delay(5_000)
        check.coolingDown.value = false
    }
}

/** The queue record of [store]'s game [gameId] while it holds a job. */
@Composable
private fun UnifiedActivity.activeDownloadRecord(store: String, gameId: String): DownloadRecord? {
    // Remembered so the observing flow is created once. Because the initial value is an empty
    // list, the first frame reports no record.
    val records by remember { db.downloadRecordDao().observeAll() }.collectAsState(initial = emptyList())
    // Only queued, downloading or paused records count, so a finished, failed or cancelled record
    // re-enables the actions.
    return records.firstOrNull { it.store == store && it.storeGameId == gameId && it.status in ACTIVE_RECORD_STATES }
}

/** The warning shown before the first custom install folder is chosen; Continue opens the picker at [startPath]. */
@Composable
internal fun UnifiedActivity.CustomPathWarningDialog(
    show: MutableState<Boolean>,
    startPath: String,
    customPath: MutableState<String?>,
) {
    // Composes nothing while hidden. The caller sets show to true to open the warning.
    if (!show.value) return
    // Dismissing the dialog and pressing Back both just hide the warning. Proceed hides it and
    // then opens the folder picker.
    Dialog(onDismissRequest = { show.value = false }) {
        // The picker starts at the custom folder chosen before, or at startPath if there is none.
        // The chosen folder is written to customPath, which the manager dialogs read for the
        // install path and for free space.
        CustomPathWarningDialogSurface(
            onDismiss = { show.value = false },
            onProceed = {
                show.value = false
                DirectoryPickerDialog.show(
                    this@CustomPathWarningDialog,
                    customPath.value ?: startPath,
                    getString(R.string.settings_content_install_directory),
                    driveRoots = driveRoots(true),
                ) { path -> customPath.value = path }
            },
        )
    }
}

/** The Steam game manager dialog of [app]: install with DLC, sizes, update check and update, verify, workshop. */
@Composable
fun UnifiedActivity.GameManagerDialog(app: SteamApp, onDismissRequest: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Every piece of state is remembered per app.id, so opening the dialog for another game starts
    // again from empty selections and loading set to true.
    val selectedDlcIds = remember(app.id) { mutableStateListOf<Int>() }
    val dlcApps = remember(app.id) { mutableStateOf<List<SteamApp>>(emptyList()) }
    val dlcSizes = remember(app.id) { mutableStateOf<Map<Int, SteamService.ManifestSizes>>(emptyMap()) }
    val installedDlcIds = remember(app.id) { mutableStateOf<Set<Int>>(emptySet()) }
    val selectedManifestSizes = remember(app.id) { mutableStateOf(SteamService.ManifestSizes()) }
    val baseInstallSize = remember(app.id) { mutableStateOf(0L) }
    val installed = remember(app.id) { mutableStateOf(false) }
    val isLoading = remember(app.id) { mutableStateOf(true) }
    val customPath = remember(app.id) { mutableStateOf<String?>(null) }
    val showCustomPathWarning = remember(app.id) { mutableStateOf(false) }
    val showWorkshopDialog = remember(app.id) { mutableStateOf(false) }
    val updateInfo = remember(app.id) { mutableStateOf<SteamService.SteamUpdateInfo?>(null) }
    val updateStatusText = remember(app.id) { mutableStateOf<String?>(null) }
    val isCheckingForUpdate = remember(app.id) { mutableStateOf(false) }
    val isUpdateCheckCoolingDown = remember(app.id) { mutableStateOf(false) }
    val updateAvailableText = stringResource(R.string.store_game_update_available)
    val updateFailedText = stringResource(R.string.store_game_update_check_failed)
    val noUpdateAvailableText = stringResource(R.string.store_game_no_update_available)
    // Registers this dialog's state objects and texts for startUpdateCheck, and removes the
    // activity's entry when the dialog leaves or the app id changes.
    DisposableEffect(app.id) {
        steamUpdateChecks[this@GameManagerDialog] = SteamUpdateCheck(
            app.id, updateInfo, updateStatusText, isCheckingForUpdate, isUpdateCheckCoolingDown,
            updateAvailableText, updateFailedText, noUpdateAvailableText,
        )
        onDispose { steamUpdateChecks.remove(this@GameManagerDialog) }
    }
    // Fills the DLC list, sizes, installed flags and loading state once for each app id.
    LaunchedEffect(app.id) {
        loadInstallData(selectedDlcIds, app, dlcApps, dlcSizes, installedDlcIds, selectedManifestSizes, baseInstallSize, installed, isLoading)
    }
    // The key is a copy of the selection. Each toggle changes the key, which cancels the previous
    // size refresh and starts a new one.
    LaunchedEffect(selectedDlcIds.toList()) { refreshManifestSizes(app, selectedDlcIds, selectedManifestSizes) }
    // A record of this game that still holds a job blocks install and update.
    val steamDownloadRecord = activeDownloadRecord("STEAM", app.id.toString())
    // A DLC with no size entry yet is shown with a download size of 0.
    val dlcItems = dlcApps.value.map { dlc ->
        StoreDlcItem(dlc.id, dlc.name, dlc.id in installedDlcIds.value, dlcSizes.value[dlc.id]?.downloadSize ?: 0L)
    }
    val totalDownloadSize = selectedManifestSizes.value.downloadSize
    val totalInstallSize = selectedManifestSizes.value.installSize
    val defaultPath = SteamService.getDefaultAppInstallPath()
    // Free space is measured where the game would go: the custom folder if one is chosen,
    // otherwise the default path. It is measured again on every recomposition.
    val availableBytes = availableBytesAt(customPath.value ?: defaultPath)
    // An installed game shows its actual folder. Otherwise the install target is shown.
    val installPathDisplay = if (installed.value) SteamService.getAppDirPath(app.id) else customPath.value ?: defaultPath
    // Install is enabled only when free space covers the install size of the selection. For
    // example, 10 GB free against a 12 GB install leaves it disabled. The content object is built
    // and then invoked to draw.
    GameManagerDialogContent(
        app = app,
        context = context,
        isReallyInstalled = installed.value,
        installPathDisplay = installPathDisplay,
        totalDownloadSize = totalDownloadSize,
        totalInstallSize = totalInstallSize,
        availableBytes = availableBytes,
        isInstallEnabled = availableBytes >= totalInstallSize,
        installActionEnabled = steamDownloadRecord == null,
        customPathLabel = customPath.value ?: stringResource(R.string.stores_accounts_custom_download_path),
        updateActionEnabled = steamDownloadRecord == null,
        hasBlockingSteamDownload = steamDownloadRecord != null,
        dlcItems = dlcItems,
        selectedDlcIds = selectedDlcIds,
        steamDownloadRecord = steamDownloadRecord,
        onDismissRequest = onDismissRequest,
        activeSteamDownloadText = stringResource(R.string.store_game_download_already_active),
        scope = scope,
        activity = this,
        showWorkshopDialog = showWorkshopDialog,
        updateInfo = updateInfo,
        updateStatusText = updateStatusText,
        updateAvailableText = updateAvailableText,
        updateFailedText = updateFailedText,
        noUpdateAvailableText = noUpdateAvailableText,
        defaultPathSet = true,
        isLoading = isLoading,
        isCheckingForUpdate = isCheckingForUpdate,
        isUpdateCheckCoolingDown = isUpdateCheckCoolingDown,
        customPath = customPath,
        showCustomPathWarning = showCustomPathWarning,
    )()
    // The folder picker behind the warning opens at the Steam default install path unless a custom
    // folder has already been chosen.
    CustomPathWarningDialog(showCustomPathWarning, defaultPath, customPath)
    // The workshop dialog clears its own flag when it closes.
    if (showWorkshopDialog.value) WorkshopDialog(app, this) { showWorkshopDialog.value = false }
}

/** The GOG game manager dialog of [app]: install with DLC to the default or a chosen folder, update, verify, uninstall. */
@Composable
fun UnifiedActivity.GOGGameManagerDialog(app: GOGGame, onDismissRequest: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val selectedDlcIds = remember(app.id) { mutableStateListOf<Int>() }
    val isLoading = remember(app.id) { mutableStateOf(true) }
    val dlcApps = remember(app.id) { mutableStateOf<List<GOGDlcInfo>>(emptyList()) }
    val dlcSizes = remember(app.id) { mutableStateOf<Map<Int, GOGManifestSizes>>(emptyMap()) }
    val selectedManifestSizes = remember(app.id) { mutableStateOf(GOGManifestSizes(0L, 0L)) }
    val customPath = remember(app.id) { mutableStateOf<String?>(null) }
    val showCustomPathWarning = remember(app.id) { mutableStateOf(false) }
    val isCheckingForUpdate = remember(app.id) { mutableStateOf(false) }
    val updateStatusText = remember(app.id) { mutableStateOf<String?>(null) }
    val updateInfo = remember(app.id) { mutableStateOf<GOGUpdateInfo?>(null) }
    // Read once per app id, so an install or uninstall done while the dialog is open is not picked
    // up here.
    val installed = remember(app.id) { GOGService.isGameInstalled(app.id) }
    // Loads the DLC list, preselects DLC and fills the sizes, then clears the loading flag.
    LaunchedEffect(app.id) { loadGogDlcSelection(selectedDlcIds, isLoading, app, dlcApps, dlcSizes, selectedManifestSizes) }
    // Recomputes the selected sizes each time the selection changes. The previous run is cancelled
    // because the key changes.
    LaunchedEffect(selectedDlcIds.toList()) { LoadSelectedManifestSizes(app, selectedDlcIds, selectedManifestSizes)() }
    // GOG game ids are already strings, so they match the record's store game id without
    // conversion.
    val gogDownloadRecord = activeDownloadRecord("GOG", app.id)
    // DLCs whose id is not an integer are left out of the list, since a selection holds only
    // integer ids.
    val dlcItems = dlcApps.value.mapNotNull { dlc ->
        dlc.id.toIntOrNull()?.let { StoreDlcItem(it, dlc.title, dlc.isInstalled, dlc.downloadSize) }
    }
    val totalDownloadSize = selectedManifestSizes.value.downloadSize
    val totalInstallSize = selectedManifestSizes.value.installSize
    // An installed game with a known folder shows that folder. A custom choice gets the game's own
    // folder name appended. Otherwise the default GOG path for the title is used.
    val installPathDisplay = when {
        installed && app.installPath.isNotEmpty() -> app.installPath
        customPath.value != null -> File(customPath.value!!, GOGConstants.gameFolderName(app.title)).path
        else -> GOGConstants.getGameInstallPath(app.title)
    }
    // Measured at the displayed path, which may not exist yet. availableBytesAt then uses the
    // nearest existing parent.
    val availableBytes = availableBytesAt(installPathDisplay)
    GogManagerDialogSurface(
        app = app,
        context = context,
        installPathDisplay = installPathDisplay,
        hasBlockingGogDownload = gogDownloadRecord != null,
        selectedDlcIds = selectedDlcIds,
        installed = installed,
        totalDownloadSize = totalDownloadSize,
        totalInstallSize = totalInstallSize,
        availableBytes = availableBytes,
        isInstallEnabled = availableBytes >= totalInstallSize,
        installActionEnabled = gogDownloadRecord == null,
        customPathLabel = customPath.value ?: stringResource(R.string.stores_accounts_custom_download_path),
        gogUpdateActionEnabled = gogDownloadRecord == null,
        dlcItems = dlcItems,
        onDismissRequest = onDismissRequest,
        activity = this,
        activeGogDownloadText = stringResource(R.string.store_game_download_already_active),
        scope = scope,
        isCheckingForGogUpdate = isCheckingForUpdate,
        gogUpdateStatusText = updateStatusText,
        gogUpdateInfo = updateInfo,
        gogUpdateAvailableText = stringResource(R.string.store_game_update_available),
        gogUpdateFailedText = stringResource(R.string.store_game_update_check_failed),
        gogNoUpdateAvailableText = stringResource(R.string.store_game_no_update_available),
        defaultPathSet = true,
        isLoading = isLoading,
        customPath = customPath,
        showCustomPathWarning = showCustomPathWarning,
    )()
    // The picker starts at the GOG games root, not at a folder for this game.
    CustomPathWarningDialog(showCustomPathWarning, GOGConstants.defaultGOGGamesPath, customPath)
}

/** The Epic game manager dialog of [app]: install with DLC to the default or a chosen folder, update, verify, uninstall. */
@Composable
fun UnifiedActivity.EpicGameManagerDialog(app: EpicGame, onDismissRequest: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val selectedDlcIds = remember(app.id) { mutableStateListOf<Int>() }
    val isLoading = remember(app.id) { mutableStateOf(true) }
    val customPath = remember(app.id) { mutableStateOf<String?>(null) }
    val showCustomPathWarning = remember(app.id) { mutableStateOf(false) }
    val isCheckingForUpdate = remember(app.id) { mutableStateOf(false) }
    val updateStatusText = remember(app.id) { mutableStateOf<String?>(null) }
    val updateInfo = remember(app.id) { mutableStateOf<EpicUpdateInfo?>(null) }
    val dlcs = remember(app.id) { mutableStateOf<List<EpicGame>>(emptyList()) }
    val sizes = remember(app.id) { mutableStateOf<Map<Int, EpicManager.ManifestSizes>>(emptyMap()) }
    // Read once per app id, like the GOG dialog. A change while the dialog is open is not
    // reflected.
    val installed = remember(app.id) { EpicService.isGameInstalled(context, app.id) }
    // Fetches the DLCs first, because the size map needs them as well as the base game.
    LaunchedEffect(app.id) {
        withContext(Dispatchers.IO) {
            // Runs on the IO dispatcher. The later size lookups read this value.
            dlcs.value = EpicService.getDLCForGameSuspend(app.id)
            // The manifests give the sizes of the game and of each DLC.
            sizes.value = (listOf(app) + dlcs.value).associate { game ->
                game.id to (runCatching { EpicService.fetchManifestSizes(context, game.id) }.getOrNull() ?: EpicManager.ManifestSizes(game.installSize, game.downloadSize))
            }
        }
        // Set only after the DLCs and every size are in, back in the effect's own context.
        isLoading.value = false
    }
    // Epic game ids are integers, so they are turned into strings to match the record.
    val epicDownloadRecord = activeDownloadRecord("EPIC", app.id.toString())
    val dlcItems = dlcs.value.map { StoreDlcItem(it.id, it.title, it.isInstalled, sizes.value[it.id]?.downloadSize ?: 0L) }
    // Always includes the base game. Selected ids that are not among the loaded DLCs are dropped,
    // so a stale selection does not add to the totals.
    val selectedIds = listOf(app.id) + selectedDlcIds.filter { id -> dlcs.value.any { it.id == id } }
    // Sums over the base game and the chosen DLC. For example, a 20 GB game plus one selected 2 GB
    // DLC gives 22 GB. An id with no size counts as 0.
    val totalDownloadSize = selectedIds.sumOf { sizes.value[it]?.downloadSize ?: 0L }
    val totalInstallSize = selectedIds.sumOf { sizes.value[it]?.installSize ?: 0L }
    // The default folder is derived from the game's appName, not from its title.
    val defaultPath = EpicConstants.getGameInstallPath(context, app.appName)
    // An installed game with a known folder shows that folder. Otherwise the custom folder is used
    // if chosen, else the default.
    val installPathDisplay = when {
        installed && app.installPath.isNotEmpty() -> app.installPath
        else -> customPath.value ?: defaultPath
    }
    // Free space is taken at the displayed path, or at its nearest existing parent.
    val availableBytes = availableBytesAt(installPathDisplay)
    EpicGameManagerDialogContent(
        app = app,
        context = context,
        hasBlockingEpicDownload = epicDownloadRecord != null,
        selectedDlcIds = selectedDlcIds,
        installed = installed,
        installPathDisplay = installPathDisplay,
        totalDownloadSize = totalDownloadSize,
        totalInstallSize = totalInstallSize,
        availableBytes = availableBytes,
        isInstallEnabled = availableBytes >= totalInstallSize,
        installActionEnabled = epicDownloadRecord == null,
        customPathLabel = customPath.value ?: stringResource(R.string.stores_accounts_custom_download_path),
        updateActionEnabled = epicDownloadRecord == null,
        dlcItems = dlcItems,
        onDismissRequest = onDismissRequest,
        activeEpicDownloadText = stringResource(R.string.store_game_download_already_active),
        scope = scope,
        isCheckingForUpdate = isCheckingForUpdate,
        updateStatusText = updateStatusText,
        updateInfo = updateInfo,
        updateAvailableText = stringResource(R.string.store_game_update_available),
        updateFailedText = stringResource(R.string.store_game_update_check_failed),
        noUpdateAvailableText = stringResource(R.string.store_game_no_update_available),
        activity = this,
        defaultPathSet = true,
        isLoading = isLoading,
        customPath = customPath,
        showCustomPathWarning = showCustomPathWarning,
    )
    // The picker starts at the Epic games root for this context.
    CustomPathWarningDialog(showCustomPathWarning, EpicConstants.defaultEpicGamesPath(context), customPath)
}

/** The live job of a queue record, from its store's service, while the store runs it. */
private fun liveDownloadInfo(record: DownloadRecord): DownloadInfo? = when (record.store) {
    "STEAM" -> record.storeGameId.toIntOrNull()?.let { SteamService.downloadJobs[it] }
    "EPIC" -> record.storeGameId.toIntOrNull()?.let { EpicService.downloadJobs[it] }
    "GOG" -> GOGService.getInstance()?.downloads?.get(record.storeGameId)
    else -> null
}

/**
 * Maps a record's stored status to the phase shown in its row. QUEUED and any status not listed
 * fall back to QUEUED.
 */
private fun recordPhase(status: String): DownloadPhase = when (status) {
    DownloadCoordinator.DOWNLOADING -> DownloadPhase.DOWNLOADING
    DownloadCoordinator.PAUSED -> DownloadPhase.PAUSED
    DownloadCoordinator.COMPLETE -> DownloadPhase.COMPLETE
    DownloadCoordinator.CANCELLED -> DownloadPhase.CANCELLED
    DownloadCoordinator.FAILED -> DownloadPhase.FAILED
    else -> DownloadPhase.QUEUED
}

/**
 * The downloads tab: the queue of every store, from the queue's records, each with its live job
 * while one runs (else the record's state and bytes), and the pause, resume, cancel and clear
 * actions of [DownloadsTabContent]. The rows animate while the tab [isActive].
 */
@Composable
fun UnifiedActivity.DownloadsTab(selectedId: String?, isActive: Boolean, onSelect: (String?) -> Unit) {
    // Every change to the record table triggers the effect below.
    val records by remember { db.downloadRecordDao().observeAll() }.collectAsState(initial = emptyList())
    // Holds the rows in record order, as pairs of "store_gameId" and the job the row shows.
    val downloads = remember { mutableStateListOf<Pair<String, DownloadInfo>>() }
    // Keeps one placeholder job per row id across rebuilds, so a row that is not live keeps the
    // same info object and its progress listener.
    val recordInfos = remember { HashMap<String, DownloadInfo>() }
    // Bumped after each rebuild so the tab content can react even when the rows compare equal.
    val tick = remember { mutableIntStateOf(0) }
    // Restarts for each new list of records, so a rebuild in progress is dropped in favour of the
    // newest list.
    LaunchedEffect(records) {
        val items = records.map { record ->
            val id = "${record.store}_${record.storeGameId}"
            // The store's live job is used only while the record says DOWNLOADING. A paused or
            // queued row shows the record's own state, even if the service still holds a job.
            val live = liveDownloadInfo(record)?.takeIf { record.status == DownloadCoordinator.DOWNLOADING }
            // The placeholder takes the numeric game id, or 0 for ids that are not numbers, such
            // as some GOG ids.
            id to (live ?: recordInfos.getOrPut(id) { DownloadInfo(1, record.storeGameId.toIntOrNull() ?: 0, CopyOnWriteArrayList()) }.also { info ->
                info.totalExpectedBytes = record.bytesTotal
                // Passes the difference so the info's count lands on the record's. For example,
                // 300 bytes held and 500 recorded passes 200.
                info.updateBytesDownloaded(record.bytesDownloaded - info.bytesDownloaded)
                // Notifies the progress listeners, such as a queue row's bar, about the new byte
                // count.
                info.emitProgressChange()
                // Copies the record's phase and error message into the placeholder, which updates
                // the row's status texts.
                info.updateStatus(recordPhase(record.status), record.errorMessage)
            })
        }
        // The rows are cleared and refilled inside the effect, which follows the record order,
        // removes rows whose records are gone and adds new ones.
        downloads.clear()
        downloads.addAll(items)
        tick.intValue++
    }
    // Holds the pending cancel request, one download or the whole queue, while the warning is
    // shown.
    val cancelWarningRequest = remember { mutableStateOf<DownloadCancelRequest?>(null) }
    val bridge = remember { DownloadsNavBridge() }
    // The bridge, rows, tick and cancel request are passed to the tab content, which is built and
    // then invoked.
    DownloadsTabContent(bridge, downloads, this, selectedId, isActive, onSelect, tick, cancelWarningRequest)()
}

/** One row of the downloads queue: art, name, phase, bytes and progress of the job [id]. */
@Composable
fun UnifiedActivity.DownloadQueueItem(
    id: String,
    info: DownloadInfo,
    selected: Boolean,
    animationsActive: Boolean,
    onClick: () -> Unit,
) {
    val context = LocalContext.current
    // The id is split at its first underscore into store and game id. The record loads on IO once
    // per id, and until then the row shows the unknown-game label and no art.
    val record by produceState<DownloadRecord?>(null, id) {
        value = withContext(Dispatchers.IO) { db.downloadRecordDao().findByStoreGame(id.substringBefore('_'), id.substringAfter('_')) }
    }
    val status = info.statusFlow.collectAsState()
    val statusMessage = info.statusMessageFlow.collectAsState()
    // Remembered per info, so a row that switches to a live job starts from 0 and is seeded below.
    val progress = remember(info) { mutableFloatStateOf(0f) }
    DisposableEffect(info) {
        val total = info.totalExpectedBytes
        // Seeds the bar from the bytes already counted. For example, 250 of 1000 gives 0.25, and a
        // total of 0 gives 0.
        progress.floatValue = if (total > 0) (info.bytesDownloaded.toFloat() / total).coerceIn(0f, 1f) else 0f
        // Values from the listener are clamped, so a report above 1 still draws a full bar.
        val listener: (Float) -> Unit = { progress.floatValue = it.coerceIn(0f, 1f) }
        info.addProgressListener(listener)
        // Unregisters when the info changes or the row leaves, so an old job stops writing into
        // this row.
        onDispose { info.removeProgressListener(listener) }
    }
    // A completed job always shows a full bar, whatever bytes were last reported.
    val shownProgress = if (status.value == DownloadPhase.COMPLETE) 1f else progress.floatValue
    // With animations off, the duration is 0 and the bar jumps straight to its value.
    val animatedProgress = animateFloatAsState(shownProgress, animationSpec = tween(if (animationsActive) 300 else 0), label = "download")
    val showCompletedProgressBar = remember(id) { mutableStateOf(false) }
    val showDeleteDialog = remember(id) { mutableStateOf(false) }
    // A selected row gets a 2 dp accent border. Other rows get a 1 dp card border.
    Box(
        modifier = Modifier
            .background(CardDark, RoundedCornerShape(12.dp))
            .border(if (selected) 2.dp else 1.dp, if (selected) Accent else CardBorder, RoundedCornerShape(12.dp))
            .clickable(onClick = onClick),
    ) {
        DownloadQueueItemContent(
            context = context,
            displayImage = record?.artUrl.orEmpty(),
            info = info,
            animatedProgress = animatedProgress,
            status = status,
            progress = progress,
            displayName = record?.title,
            unknownGameLabel = stringResource(R.string.library_games_unknown_game),
            statusMessage = statusMessage,
            showCompletedProgressBar = showCompletedProgressBar,
            activity = this@DownloadQueueItem,
            animationsActive = animationsActive,
            id = id,
            showDeleteDialog = showDeleteDialog,
        )()
    }
}

/**
 * A disabled button falls back to the dark card colour instead of the accent.
 */
@Composable
fun UnifiedActivity.DownloadsQueueButton(label: String, accent: Color, enabled: Boolean, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        enabled = enabled,
        shape = RoundedCornerShape(10.dp),
        colors = ButtonDefaults.buttonColors(containerColor = accent, disabledContainerColor = CardDark),
    ) { Text(label, fontSize = 13.sp) }
}

/** Asks before cancelling one download, or with [cancelAll] the whole queue. */
@Composable
fun UnifiedActivity.DownloadCancelWarningMenu(
    visible: Boolean,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
    cancelAll: Boolean = false,
) {
    // Nothing is composed while hidden. Dismissing the dialog and pressing Back both call
    // onDismiss.
    if (!visible) return
    AlertDialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(),
        containerColor = CardDark,
        title = {
            Text(
                stringResource(if (cancelAll) R.string.downloads_queue_cancel_all_title else R.string.downloads_queue_cancel_download_title),
                color = TextPrimary,
            )
        },
        text = {
            Text(
                stringResource(if (cancelAll) R.string.downloads_queue_cancel_all_warning else R.string.downloads_queue_cancel_download_warning),
                color = TextSecondary,
            )
        },
        confirmButton = {
            TextButton(onClick = onConfirm) {
                // With cancelAll the confirm button names the whole queue, otherwise the single
                // download. It is drawn in red in both cases.
                Text(stringResource(if (cancelAll) R.string.downloads_queue_cancel_all else R.string.downloads_queue_cancel_download_confirm), color = DangerRed)
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.common_ui_back)) } },
    )
}

@Composable
fun UnifiedActivity.EmptyStateMessage(text: String) {
    Text(text, color = TextSecondary, fontSize = 14.sp, modifier = Modifier.padding(24.dp))
}

/** Scrolls [listState] by the right stick while the list is shown. */
suspend fun UnifiedActivity.consumeTabListScrollCommand(density: Float, listState: LazyListState) {
    // A missing stick state counts as 0. collectLatest cancels the running loop on each new
    // deflection, so scrolling always uses the latest value and stops at 0.
    snapshotFlow { rightStickScrollState?.floatValue ?: 0f }.collectLatest { deflection ->
        while (deflection != 0f) {
            // Waits for the next frame, so there is one scroll step per frame.
            withFrameNanos { }
            // The step grows with deflection and screen density. For example, deflection 0.5 at
            // density 2 scrolls 12 px per frame, and a negative value scrolls back.
            listState.scrollBy(deflection * 12f * density)
        }
    }
}

/** The moving stripes of an active download's bar, [widthPx] wide. */
@Composable
fun AnimatedDownloadProgressFill(modifier: Modifier, widthPx: Float) {
    // Moves from 0 to twice the width every 1600 ms, then jumps back to 0.
    val shift by rememberInfiniteTransition(label = "chase").animateFloat(
        initialValue = 0f,
        targetValue = widthPx * 2f,
        animationSpec = infiniteRepeatable(tween(1600, easing = LinearEasing), RepeatMode.Restart),
        label = "chaseShift",
    )
    // One gradient period equals the distance shift travels, and the stops start and end on
    // Accent. So the jump back to 0 lines up with the start and the repeated stripes join without
    // a seam.
    Box(
        modifier = modifier.background(
            Brush.horizontalGradient(
                colorStops = DownloadChaseGradientStops,
                startX = shift,
                endX = shift + widthPx * 2f,
                tileMode = TileMode.Repeated,
            ),
        ),
    )
}
