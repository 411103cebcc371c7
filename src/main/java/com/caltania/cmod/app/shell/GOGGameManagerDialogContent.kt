/*
 * Renders the GOG game manager dialog by turning the game, its sizes and its shared Compose state
 * into one StoreGameDetailScreen call plus a set of action callbacks. On each composition invoke
 * reads the current state values, builds the subtitle and artwork, then caches one callback per
 * action in its own remembered group, rebuilding it only when that action's inputs change. Each
 * callback hands off to a private helper that checks for a blocking download or for internet
 * access before calling GOGService or the activity, and reports refusals with a toast. The update
 * check writes its result back into shared MutableState holders, which the next composition reads
 * to show status and update size.
 */
package com.caltania.cmod.app.shell

import android.content.Context
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.caltania.cmod.R
import com.caltania.cmod.app.service.NetworkMonitor
import com.caltania.cmod.feature.stores.common.StoreArtworkCache
import com.caltania.cmod.feature.stores.gog.data.GOGGame
import com.caltania.cmod.feature.stores.gog.service.GOGConstants
import com.caltania.cmod.feature.stores.gog.service.GOGService
import com.caltania.cmod.feature.stores.gog.service.GOGUpdateInfo
import com.caltania.cmod.feature.stores.steam.utils.PrefManager
import com.caltania.cmod.shared.android.DirectoryPickerDialog
import com.caltania.cmod.shared.ui.toast.WinToast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Acts as the composable body of the dialog: it is invoked with a Composer and a change mask. The
 * MutableState parameters are shared with the caller, so writes made by the helpers below are seen
 * there and trigger recomposition.
 */
internal class GOGGameManagerDialogContent(
    private val app: GOGGame,
    private val context: Context,
    private val installPathDisplay: String?,
    private val hasBlockingGogDownload: Boolean,
    private val selectedDlcIds: SnapshotStateList<Int>,
    private val installed: Boolean,
    private val totalDownloadSize: Long,
    private val totalInstallSize: Long,
    private val availableBytes: Long,
    private val isInstallEnabled: Boolean,
    private val installActionEnabled: Boolean,
    private val customPathLabel: String?,
    private val gogUpdateActionEnabled: Boolean,
    private val dlcItems: List<StoreDlcItem>,
    private val onDismissRequest: () -> Unit,
    private val activity: UnifiedActivity,
    private val activeGogDownloadText: String,
    private val scope: CoroutineScope,
    private val isCheckingForGogUpdate: MutableState<Boolean>,
    private val gogUpdateStatusText: MutableState<String?>,
    private val gogUpdateInfo: MutableState<GOGUpdateInfo?>,
    private val gogUpdateAvailableText: String,
    private val gogUpdateFailedText: String,
    private val gogNoUpdateAvailableText: String,
    private val defaultPathSet: Boolean,
    private val isLoading: MutableState<Boolean>,
    private val customPath: MutableState<String?>,
    private val showCustomPathWarning: MutableState<Boolean>,
) : Function2<Composer, Int, Unit> {
    override fun invoke(
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "C8374@408911L925,8438@412166L1844,8405@410427L1698,8473@414051L1022,8493@415109L1417,8394@409872L517,8520@416563L659,8532@417258L413,8542@417717L534,8339@406962L11308:UnifiedActivity.kt#kwgq8f")
        // The body runs unless the caller reports nothing changed and the composer allows
        // skipping; in the skip case skipToGroupEnd keeps the previously emitted UI.
        if (changed and 3 != 2 || !composer.skipping) {
            // Tracing start and end are paired: traceEventEnd near the end of this branch closes
            // the event opened here.
            if (isTraceInProgress()) {
                traceEventStart(
                    -574804788,
                    changed,
                    -1,
                    "com.caltania.cmod.app.shell.UnifiedActivity.GOGGameManagerDialog.<anonymous>.<anonymous> (UnifiedActivity.kt:8339)",
                )
            }
            val title = app.title
            // A blank developer becomes null so listOfNotNull drops it instead of leaving an empty
            // segment before the separator.
            val developer = app.developer.ifBlank { null }
            val publisher = app.publisher
            // Publisher is only shown when it differs from the developer
            val subtitle =
                listOfNotNull(
                    developer,
                    publisher.ifBlank { null }?.takeIf {
                        // Compares against the raw app.developer, case-insensitively. Example:
                        // developer "Studio A" and publisher "studio a" give subtitle "Studio A";
                        // developer "X" and publisher "Y" give "X • Y"; a blank developer with
                        // publisher "Pub" gives "Pub".
                        !it.equals(
                            app.developer,
                            ignoreCase = true,
                        )
                    },
                ).joinToString(" • ")
            val heroImageModel = app.let { StoreArtworkCache.imageModel(context, StoreArtworkCache.gogHeroRef(it)) }
            val isLoadingValue = isLoading.value
            // installPathDisplay must be non-null by the time the dialog composes; the !! throws
            // NullPointerException otherwise.
            val installPath = installPathDisplay!!
            // Reading these .value properties during composition subscribes this composition, so a
            // change made by the update check recomposes the dialog.
            val isCheckingForUpdate =
                isCheckingForGogUpdate.value
            val updateInfo = gogUpdateInfo.value
            // hasUpdate is false whenever no update info has been fetched yet.
            val hasUpdate =
                updateInfo != null && updateInfo.hasUpdate
            val updateInfoForSize = gogUpdateInfo.value
            // Falls back to 0 bytes when no update check has produced info.
            val updateDownloadSize =
                updateInfoForSize?.downloadSize ?: 0L
            val updateStatusText =
                gogUpdateStatusText.value
            val noBlockingDownload = !hasBlockingGogDownload
            // Iterating the SnapshotStateList both takes an immutable copy for the screen and
            // subscribes to it, so toggling a DLC recomposes the dialog.
            val selectedDlcIdSet = selectedDlcIds.toSet()
            // Each remembered callback lives in its own replace group that is closed before the
            // next one opens; the groups and their order must stay stable between compositions for
            // rememberedValue to return the right slot.
            composer.startReplaceGroup(89221067)
            sourceInformation(
                composer,
                "CC(remember):UnifiedActivity.kt#9igjgp",
            )
            // Uses non-short-circuit or so every changed/changedInstance call runs; each one
            // records the new input in the composer, and skipping any would leave stale values and
            // wrong invalidation on the next pass.
            val invalid =
                composer.changed(
                    (hasBlockingGogDownload),
                ) or composer.changedInstance(context) or composer.changedInstance(activity) or composer.changedInstance(app) or
                    composer.changed(
                        (
                            installPathDisplay
                        ),
                    ) or composer.changed(
                        (
                            selectedDlcIds
                        ),
                    ) or composer.changed(onDismissRequest)
            // Composer.Empty means nothing was stored yet, as on the first composition, so the
            // callback is built then as well as whenever an input changed.
            var cached = composer.rememberedValue()
            if (
                invalid ||
                cached ===
                Composer.Empty
            ) {
                // Captures the current constructor values; the lambda is rebuilt whenever any of
                // the inputs checked above change.
                val value: () -> Unit =
                    {
                        startDownloadOrToast(
                            hasBlockingGogDownload,
                            context,
                            activity,
                            app,
                            installPathDisplay,
                            selectedDlcIds,
                            onDismissRequest,
                        )
                    }
                composer.updateRememberedValue(value)
                cached = value
            }
            // The cast is safe only because this slot is written solely with a () -> Unit in the
            // branch above.
            val onInstall = cached as () -> Unit
            composer.endReplaceGroup()
            composer.startReplaceGroup(89326146)
            sourceInformation(
                composer,
                "CC(remember):UnifiedActivity.kt#9igjgp",
            )
            // The MutableState holders are compared as objects, not by their contents; the lambda
            // reads their .value when clicked, so value changes alone do not require rebuilding
            // it.
            val invalid2 =
                composer.changed(
                    (hasBlockingGogDownload),
                ) or composer.changedInstance(context) or composer.changed(
                    (
                        activeGogDownloadText
                    ),
                ) or composer.changedInstance(scope) or composer.changed(
                    (
                        isCheckingForGogUpdate
                    ),
                ) or composer.changed(
                    (gogUpdateStatusText),
                ) or composer.changedInstance(app) or composer.changed(
                    (
                        gogUpdateInfo
                    ),
                ) or composer.changed(
                    (
                        gogUpdateAvailableText
                    ),
                ) or composer.changed(
                    (
                        gogUpdateFailedText
                    ),
                ) or composer.changed(gogNoUpdateAvailableText)
            var cached2 = composer.rememberedValue()
            if (
                invalid2 ||
                cached2 ===
                Composer.Empty
            ) {
                // Wraps the update check so the status, info and checking flag it writes land in
                // the same state holders this composition reads.
                val value: () -> Unit =
                    {
                        checkForGogUpdate(
                            hasBlockingGogDownload,
                            context,
                            activeGogDownloadText,
                            scope,
                            gogUpdateAvailableText,
                            gogUpdateFailedText,
                            gogNoUpdateAvailableText,
                            isCheckingForGogUpdate,
                            gogUpdateStatusText,
                            app,
                            gogUpdateInfo,
                        )
                    }
                composer.updateRememberedValue(value)
                cached2 = value
            }
            val onCheckForUpdate = cached2 as () -> Unit
            composer.endReplaceGroup()
            composer.startReplaceGroup(89270352)
            sourceInformation(
                composer,
                "CC(remember):UnifiedActivity.kt#9igjgp",
            )
            val invalid3 =
                composer.changed(
                    (hasBlockingGogDownload),
                ) or composer.changedInstance(context) or composer.changed(
                    (
                        activeGogDownloadText
                    ),
                ) or composer.changedInstance(scope) or composer.changedInstance(app) or composer.changedInstance(activity)
            var cached3 = composer.rememberedValue()
            if (
                invalid3 ||
                cached3 ===
                Composer.Empty
            ) {
                // Rebuilt on the same download, text, scope and game inputs as the update check,
                // plus the activity that performs the verification.
                val value: () -> Unit =
                    {
                        verifyGameFiles(
                            hasBlockingGogDownload,
                            context,
                            activeGogDownloadText,
                            scope,
                            activity,
                            app,
                        )
                    }
                composer.updateRememberedValue(value)
                cached3 = value
            }
            val onVerify = cached3 as () -> Unit
            composer.endReplaceGroup()
            composer.startReplaceGroup(89385644)
            sourceInformation(
                composer,
                "CC(remember):UnifiedActivity.kt#9igjgp",
            )
            // Keyed on gogUpdateActionEnabled because updateGame does nothing unless it is true,
            // so a stale lambda would keep an outdated flag.
            val invalid4 =
                composer.changed(
                    (gogUpdateActionEnabled),
                ) or composer.changed(
                    (
                        gogUpdateInfo
                    ),
                ) or composer.changedInstance(context) or composer.changedInstance(scope) or composer.changedInstance(app) or composer.changed(
                    (
                        onDismissRequest
                    ),
                ) or composer.changed(activeGogDownloadText)
            var cached4 = composer.rememberedValue()
            if (
                invalid4 ||
                cached4 ===
                Composer.Empty
            ) {
                val value: () -> Unit =
                    {
                        updateGame(
                            gogUpdateActionEnabled,
                            context,
                            gogUpdateInfo,
                            scope,
                            onDismissRequest,
                            activeGogDownloadText,
                            app,
                        )
                    }
                composer.updateRememberedValue(value)
                cached4 = value
            }
            val onUpdate = cached4 as () -> Unit
            composer.endReplaceGroup()
            composer.startReplaceGroup(89419895)
            sourceInformation(
                composer,
                "CC(remember):UnifiedActivity.kt#9igjgp",
            )
            // Uninstall needs no blocking-download or network checks, so only the scope, context,
            // game, activity and dismiss callback key it.
            val invalid5 =
                composer.changedInstance(scope) or composer.changedInstance(context) or composer.changedInstance(app) or composer.changedInstance(
                    (
                        activity
                    ),
                ) or composer.changed(onDismissRequest)
            var cached5 = composer.rememberedValue()
            if (
                invalid5 ||
                cached5 ===
                Composer.Empty
            ) {
                val value: () -> Unit =
                    {
                        uninstallGame(
                            scope,
                            context,
                            app,
                            activity,
                            onDismissRequest,
                        )
                    }
                composer.updateRememberedValue(value)
                cached5 = value
            }
            val onUninstall = cached5 as () -> Unit
            composer.endReplaceGroup()
            composer.startReplaceGroup(89251411)
            sourceInformation(
                composer,
                "CC(remember):UnifiedActivity.kt#9igjgp",
            )
            val invalid6 =
                composer.changedInstance(scope) or composer.changedInstance(
                    context,
                ) or composer.changedInstance(app) or composer.changed(
                    (
                        onDismissRequest
                    ),
                )
            var cached6 = composer.rememberedValue()
            if (
                invalid6 ||
                cached6 ===
                Composer.Empty
            ) {
                val value: () -> Unit =
                    {
                        launchCloudSync(
                            scope,
                            onDismissRequest,
                            context,
                            app,
                        )
                    }
                composer.updateRememberedValue(value)
                cached6 = value
            }
            val onCloudSync = cached6 as () -> Unit
            composer.endReplaceGroup()
            composer.startReplaceGroup(89465665)
            sourceInformation(
                composer,
                "CC(remember):UnifiedActivity.kt#9igjgp",
            )
            // Only defaultPathSet and activity key this lambda; customPath and
            // showCustomPathWarning are state holders read and written when the lambda runs.
            val invalid7 =
                composer.changed(
                    (defaultPathSet),
                ) or composer.changedInstance(activity)
            var cached7 = composer.rememberedValue()
            if (
                invalid7 ||
                cached7 ===
                Composer.Empty
            ) {
                val value: () -> Unit =
                    {
                        pickCustomPath(
                            defaultPathSet,
                            activity,
                            customPath,
                            showCustomPathWarning,
                        )
                    }
                composer.updateRememberedValue(value)
                cached7 = value
            }
            val onPickInstallPath = cached7 as () -> Unit
            composer.endReplaceGroup()
            composer.startReplaceGroup(89487659)
            sourceInformation(
                composer,
                "CC(remember):UnifiedActivity.kt#9igjgp",
            )
            // The DLC list is compared by instance, so a new list object rebuilds the toggle even
            // if its items are equal.
            val invalid8 =
                composer.changedInstance(
                    (dlcItems),
                ) or composer.changed(
                    (
                        selectedDlcIds
                    ),
                )
            var cached8 = composer.rememberedValue()
            if (
                invalid8 ||
                cached8 ===
                Composer.Empty
            ) {
                // Toggles one DLC id in the shared selection. Example: with selection [5],
                // pressing 5 removes it and pressing 7 adds it; pressing the id of an installed
                // DLC leaves the selection unchanged.
                val value: (Int) -> Unit =
                    { id ->
                        // Installed DLCs cannot be deselected
                        val dlcAlreadyInstalled = dlcItems.any { dlcItem -> dlcItem.id == id && dlcItem.isInstalled }
                        if (!dlcAlreadyInstalled) {
                            // Because of this contains check the list never gains a duplicate id
                            // through this toggle.
                            if (selectedDlcIds.contains(id)) {
                                selectedDlcIds.remove(id)
                            } else {
                                selectedDlcIds.add(id)
                            }
                        }
                    }
                composer.updateRememberedValue(value)
                cached8 = value
            }
            val onToggleDlc = cached8 as (Int) -> Unit
            composer.endReplaceGroup()
            composer.startReplaceGroup(89502468)
            sourceInformation(
                composer,
                "CC(remember):UnifiedActivity.kt#9igjgp",
            )
            val invalid9 =
                composer.changedInstance(
                    (dlcItems),
                ) or composer.changed(
                    (
                        selectedDlcIds
                    ),
                )
            var cached9 = composer.rememberedValue()
            if (
                invalid9 ||
                cached9 ===
                Composer.Empty
            ) {
                // Example: selectable ids 1 and 2 with id 3 installed, and selection [1]: the
                // first press adds 2, giving [1, 2]; the next press finds all selected and removes
                // 1 and 2. Installed id 3 is never touched.
                val value: () -> Unit =
                    {
                        // Deselects all selectable DLCs if every one is selected, otherwise selects the rest
                        val selectableDlcItems = dlcItems.filterNot { it.isInstalled }
                        val allSelected =
                            selectableDlcItems.isNotEmpty() &&
                                selectableDlcItems.all { item ->
                                    selectedDlcIds.contains(
                                        item.id,
                                    )
                                }
                        if (allSelected) {
                            // Removes only selectable ids, so any installed ids already in the
                            // selection stay in it.
                            selectedDlcIds.removeAll(
                                selectableDlcItems
                                    .map { it.id }
                                    .toSet(),
                            )
                        } else {
                            selectableDlcItems.forEach { item ->
                                if (!selectedDlcIds.contains(item.id)) {
                                    selectedDlcIds.add(item.id)
                                }
                            }
                        }
                    }
                composer.updateRememberedValue(value)
                cached9 = value
            }
            val onToggleAllDlc = cached9 as () -> Unit
            composer.endReplaceGroup()
            // Arguments are positional, so their order must match StoreGameDetailScreen's
            // parameter list exactly; "GOG" is the store label shown on the screen and the
            // trailing integers go along with the composer.
            StoreGameDetailScreen(
                title,
                subtitle,
                "GOG",
                heroImageModel,
                isLoadingValue,
                installed,
                installPath,
                totalDownloadSize,
                totalInstallSize,
                availableBytes,
                isInstallEnabled,
                installActionEnabled,
                customPathLabel,
                true,
                false,
                
                false,
                installed,
                isCheckingForUpdate,
                hasUpdate,
                updateDownloadSize,
                updateStatusText,
                gogUpdateActionEnabled,
                false,
                false,
                installed,
                noBlockingDownload,
                dlcItems,
                (selectedDlcIdSet),
                installActionEnabled,
                onDismissRequest,
                onInstall,
                
                onCheckForUpdate,
                null,
                onVerify,
                onUpdate,
                onUninstall,
                onCloudSync,
                onPickInstallPath,
                onToggleDlc,
                onToggleAllDlc,
                composer,
                
                384,
                224256,
                0,
                0,
                12582912,
                2,
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // Reached only when the skip condition above holds; the composer moves past this group
            // without re-running any of it.
            composer.skipToGroupEnd()
        }
    }

    /**
     * Starts the install unless another GOG download blocks it or the device is offline. In either
     * refusal case a toast is shown and the dialog stays open, so the user can retry.
     */
    private fun startDownloadOrToast(
        hasBlockingGogDownload: Boolean,
        context: Context,
        activity: UnifiedActivity,
        app: GOGGame,
        installPathDisplay: String?,
        selectedDlcIds: SnapshotStateList<Int>,
        onDismissRequest: () -> Unit,
    ) {
        if (hasBlockingGogDownload) {
            WinToast.show(
                context,
                activity.getString(R.string.store_game_download_already_active),
                0,
            )
            return
        }
        // NetworkMonitor.hasInternet is read once at click time; there is no retry if connectivity
        // returns later.
        if (NetworkMonitor.hasInternet.value) {
            // Passes a plain List copy of the selected DLC ids, so later changes to the selection
            // do not affect this download; installPathDisplay must be non-null here or the !!
            // throws. The dialog is dismissed only after the call has been made.
            GOGService.downloadGame(context, app.id, installPathDisplay!!, PrefManager.containerLanguage, selectedDlcIds.toList())
            onDismissRequest.invoke()
        } else {
            WinToast.show(context, context.getString(R.string.downloads_no_internet), 0)
        }
    }

    /**
     * Runs the activity's uninstall on the IO dispatcher, so it does not block the main thread;
     * dismissal is left to the activity, which receives onDismissRequest.
     */
    private fun uninstallGame(
        scope: CoroutineScope,
        context: Context,
        app: GOGGame,
        activity: UnifiedActivity,
        onDismissRequest: () -> Unit,
    ) {
        scope.launch(Dispatchers.IO) {
            activity.uninstallGogGame(context, app, onDismissRequest)
        }
    }

    /**
     * Fires the cloud save sync on the IO dispatcher and returns at once.
     */
    private fun launchCloudSync(
        scope: CoroutineScope,
        onDismissRequest: () -> Unit,
        context: Context,
        app: GOGGame,
    ) {
        scope.launch(Dispatchers.IO) {
            GOGService.syncCloudSaves(context, app.id)
        }
        // The dialog closes and the toast appears right after the launch, before the sync has
        // finished, so the toast reports that a sync started, not its result.
        onDismissRequest.invoke()
        WinToast.show(context, context.getString(R.string.google_cloud_sync_started), 0)
    }

    /**
     * Uses the active-download text itself as the refusal toast when a blocking download exists.
     */
    private fun verifyGameFiles(
        hasBlockingGogDownload: Boolean,
        context: Context,
        activeGogDownloadText: String,
        scope: CoroutineScope,
        activity: UnifiedActivity,
        app: GOGGame,
    ) {
        if (hasBlockingGogDownload) {
            WinToast.show(context, activeGogDownloadText, 0)
            return
        }
        if (NetworkMonitor.hasInternet.value) {
            // Launched on the scope's own dispatcher, not IO, unlike uninstall and cloud sync; the
            // activity's verifyGogGame also receives the active-download text.
            scope.launch {
                activity.verifyGogGame(context, app, activeGogDownloadText)
            }
        } else {
            WinToast.show(context, context.getString(R.string.downloads_no_internet), 0)
        }
    }

    /**
     * Offline or blocked cases toast and leave all update state untouched.
     */
    private fun checkForGogUpdate(
        hasBlockingGogDownload: Boolean,
        context: Context,
        activeGogDownloadText: String,
        scope: CoroutineScope,
        gogUpdateAvailableText: String,
        gogUpdateFailedText: String,
        gogNoUpdateAvailableText: String,
        isCheckingForGogUpdate: MutableState<Boolean>,
        gogUpdateStatusText: MutableState<String?>,
        app: GOGGame,
        gogUpdateInfo: MutableState<GOGUpdateInfo?>,
    ) {
        if (hasBlockingGogDownload) {
            WinToast.show(context, activeGogDownloadText, 0)
            return
        }
        if (NetworkMonitor.hasInternet.value) {
            // The checking flag is set inside the coroutine, so it turns on only once the
            // coroutine starts running.
            scope.launch {
                isCheckingForGogUpdate.value = true
                try {
                    // A null result from checkForGameUpdate is stored as-is and reported as no
                    // update available, because info?.hasUpdate == true is false for null.
                    val info = GOGService.checkForGameUpdate(context, app.id)
                    gogUpdateInfo.value = info
                    gogUpdateStatusText.value =
                        if (info?.hasUpdate == true) gogUpdateAvailableText else gogNoUpdateAvailableText
                } catch (e: Exception) {
                    // On failure gogUpdateInfo keeps whatever value it held before, so an earlier
                    // result can still drive hasUpdate and the update size.
                    gogUpdateStatusText.value = gogUpdateFailedText
                } finally {
                    // finally clears the flag on success and on a caught exception, and also when
                    // the coroutine is cancelled.
                    isCheckingForGogUpdate.value = false
                }
            }
        } else {
            WinToast.show(context, context.getString(R.string.downloads_no_internet), 0)
        }
    }

    /**
     * Does nothing, with no toast, when the update action is disabled or the last check found no
     * update; only the offline case is reported.
     */
    private fun updateGame(
        gogUpdateActionEnabled: Boolean,
        context: Context,
        gogUpdateInfo: MutableState<GOGUpdateInfo?>,
        scope: CoroutineScope,
        onDismissRequest: () -> Unit,
        activeGogDownloadText: String,
        app: GOGGame,
    ) {
        if (gogUpdateActionEnabled) {
            val hasUpdate = gogUpdateInfo.value?.hasUpdate == true
            if (hasUpdate) {
                if (NetworkMonitor.hasInternet.value) {
                    scope.launch {
                        // A false result is treated as the update not starting, and the user sees
                        // the active-download text while the dialog stays open.
                        val started = GOGService.updateGame(context, app.id)
                        if (started) {
                            onDismissRequest.invoke()
                        } else {
                            WinToast.show(context, activeGogDownloadText, 0)
                        }
                    }
                } else {
                    WinToast.show(context, context.getString(R.string.downloads_no_internet), 0)
                }
            }
        }
    }

    /**
     * The first pick while a default install path is configured and no custom path has been chosen
     * shows the custom-path warning instead of the directory picker.
     */
    private fun pickCustomPath(
        defaultPathSet: Boolean,
        activity: UnifiedActivity,
        customPath: MutableState<String?>,
        showCustomPathWarning: MutableState<Boolean>,
    ) {
        if (customPath.value == null && defaultPathSet) {
            showCustomPathWarning.value = true
            return
        }
        // The picker opens at the chosen custom path, or at the default GOG games path when none
        // is set; the selected directory is written to customPath, which the caller's state reads.
        DirectoryPickerDialog.show(
            activity,
            customPath.value ?: GOGConstants.defaultGOGGamesPath,
            activity.getString(R.string.settings_content_install_directory),
            driveRoots = activity.driveRoots(true),
        ) { path ->
            customPath.value = path
        }
    }
}
