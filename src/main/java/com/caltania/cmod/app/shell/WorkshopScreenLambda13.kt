/*
 * Holds every argument of one StoreWorkshopScreen call so the Compose runtime can repeat that
 * exact call as a (Composer, Int) function whenever the scope recomposes, without the caller
 * rebuilding any state.
 */
package com.caltania.cmod.app.shell

import androidx.compose.runtime.Composer

// Restart lambda: re-invokes StoreWorkshopScreen with the captured arguments on recomposition.
internal class WorkshopScreenLambda13(
    private val gameTitle: String,
    private val loadState: WorkshopLoadState,
    private val query: String,
    private val items: List<StoreWorkshopItem>,
    private val errorMessage: String?,
    private val busyIds: Set<Long>,
    private val onQueryChange: (String) -> Unit,
    private val onInstall: (Long) -> Unit,
    private val onUninstall: (Long) -> Unit,
    private val onClose: () -> Unit,
    private val onRetry: () -> Unit,
    private val changed: Int,
    private val changed1: Int,
) : Function2<Composer, Int, Unit> {
    override fun invoke(p0: Composer, p1: Int) {
        // The first flag word is passed with its lowest bit forced on, which in Compose's
        // changed-flag convention marks the rerun as forced. The second flag word is passed
        // through unchanged.
        StoreWorkshopScreen(
            gameTitle = gameTitle,
            loadState = loadState,
            query = query,
            items = items,
            errorMessage = errorMessage,
            busyIds = busyIds,
            onQueryChange = onQueryChange,
            onInstall = onInstall,
            onUninstall = onUninstall,
            onClose = onClose,
            onRetry = onRetry,
            `$composer` = p0,
            `$changed` = changed or 1,
            `$changed1` = changed1,
        )
    }
}
