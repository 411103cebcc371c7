/*
 * Shows the Workshop dialog for one game and runs installs and uninstalls of its items. The invoke
 * composable reads the load state, error, query and busy ids and passes them, with callbacks, to
 * StoreWorkshopScreen. Both download and uninstall skip ids already in busyIds, add the id, and
 * launch a coroutine in scope. On success they flip the matching entry's installed flag in
 * allItems; on failure they show a toast. The id is then removed from busyIds. Retry increments
 * reloadKey.
 */
package com.caltania.cmod.app.shell

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.caltania.cmod.feature.stores.steam.service.SteamService
import com.caltania.cmod.feature.stores.steam.workshop.WorkshopModsGenerator
import com.caltania.cmod.shared.ui.toast.WinToast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class WorkshopDialogContent(
    private val gameTitle: String,
    private val filtered: List<StoreWorkshopItem>,
    private val busyIds: SnapshotStateList<Long>,
    private val query: MutableState<String>,
    private val allItems: MutableState<List<StoreWorkshopItem>>,
    private val activity: UnifiedActivity,
    private val scope: CoroutineScope,
    private val appId: Int,
    private val reloadKey: MutableState<Int>,
    private val onDismissRequest: () -> Unit,
    private val loadState: MutableState<WorkshopLoadState>,
    private val errorMessage: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        val state = loadState.value
        val mutableState = errorMessage
        val error = mutableState.value
        val qState = query
        val q = qState.value
        // Copies busyIds into a plain Set, so the screen gets a set rather than the mutable
        // snapshot list.
        val busySet = busyIds.toSet()
        StoreWorkshopScreen(
            title = gameTitle,
            state = state,
            errorMessage = error,
            items = filtered,
            query = q,
            busyIds = busySet,
            onQueryChange = { qState.value = it },
            onDownload = { fileId -> download(fileId) },
            onUninstall = { fileId -> uninstall(fileId) },
            onRetry = {
                val rs = reloadKey
                rs.value = rs.value + 1
            },
            onDismiss = onDismissRequest,
        )
    }

    private fun download(fileId: Long) {
        // Searches allItems rather than the filtered list, and an unknown id returns without
        // effect.
        val item = allItems.value.firstOrNull { it.publishedFileId == fileId } ?: return
        if (fileId in busyIds) return
        // A manifestId of zero means there is nothing to download, so a toast is shown and the id
        // is never marked busy.
        if (item.manifestId == 0L) {
            WinToast.show(activity, "This Workshop item has no downloadable content", 0)
            return
        }
        // Marked busy before launching, so a second tap during the install returns at the guard
        // above.
        busyIds.add(fileId)
        scope.launch {
            val ok = SteamService.installWorkshopItem(
                appId = appId,
                publishedFileId = item.publishedFileId,
                manifestId = item.manifestId,
                title = item.title,
                fileSizeBytes = item.fileSizeBytes,
                timeUpdated = item.timeUpdated,
                previewUrl = item.previewImageUrl.orEmpty(),
            )
            if (ok) {
                // Builds a new list where only the matching entry has installed set to true, then
                // assigns it to allItems.value.
                allItems.value = allItems.value.map {
                    if (it.publishedFileId == fileId) it.copy(installed = true) else it
                }
            } else {
                WinToast.show(activity, "Workshop download failed — check your Steam connection", 1)
            }
            // Cleared on both success and failure, so the item can be tried again.
            busyIds.remove(fileId)
        }
    }

    private fun uninstall(fileId: Long) {
        if (fileId in busyIds) return
        busyIds.add(fileId)
        scope.launch {
            // The removal runs on Dispatchers.IO, and the result is handled back on scope's
            // dispatcher.
            val removed = withContext(Dispatchers.IO) {
                WorkshopModsGenerator.uninstall(activity.applicationContext, appId, fileId)
            }
            if (removed) {
                allItems.value = allItems.value.map {
                    if (it.publishedFileId == fileId) it.copy(installed = false) else it
                }
            } else {
                WinToast.show(activity, "Couldn't uninstall this Workshop item", 0)
            }
            busyIds.remove(fileId)
        }
    }
}
