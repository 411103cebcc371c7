/*
 * Lays out the workshop store body as a full-size column: a header, a search bar, and a fill area
 * whose view is chosen from the load state. The constructor captures plain values and callbacks,
 * and invoke is an operator, so an instance is called like a composable function. Data flows one
 * way, into child composables. User actions such as typing, retrying, installing, uninstalling or
 * closing go back out through the captured lambdas and change no state here.
 */
package com.caltania.cmod.app.shell

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Inventory2
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.SearchOff
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.caltania.cmod.R

// Content of StoreWorkshopScreen: header, search bar, then a status view or the item list.
internal class WorkshopStoreContent(
    private val gameTitle: String,
    private val loadState: WorkshopLoadState,
    private val items: List<StoreWorkshopItem>,
    private val onClose: () -> Unit,
    private val query: String,
    private val onQueryChange: (String) -> Unit,
    private val errorMessage: String?,
    private val onRetry: () -> Unit,
    private val busyIds: Set<Long>,
    private val onInstall: (Long) -> Unit,
    private val onUninstall: (Long) -> Unit,
) {
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The count is only shown when READY. In LOADING or ERROR it is null, so a list of 12
            // leftover items yields null rather than 12.
            WorkshopHeader(
                title = gameTitle,
                count = if (loadState == WorkshopLoadState.READY) items.size else null,
                onClose = onClose,
            )
            HorizontalDivider(thickness = 0.5.dp, color = WsBorder)
            // Typing is only possible once items have loaded, so queries cannot change while
            // loading or after an error.
            WorkshopSearchBar(
                query = query,
                enabled = loadState == WorkshopLoadState.READY,
                onQueryChange = onQueryChange,
            )
            HorizontalDivider(thickness = 0.5.dp, color = WsBorder)
            // weight(1f), available because this sits in the Column scope, makes the box take all
            // height left after the header, the search bar and the two dividers.
            Box(
                modifier = Modifier.fillMaxWidth().weight(1f),
                contentAlignment = Alignment.TopStart,
            ) {
                when (loadState) {
                    WorkshopLoadState.LOADING ->
                        WorkshopStatus(
                            icon = null,
                            title = stringResource(R.string.workshop_loading_items),
                            subtitle = stringResource(R.string.workshop_loading_subtitle),
                        )

                    // A non-null errorMessage replaces the generic subtitle. The action button
                    // wires straight to onRetry.
                    WorkshopLoadState.ERROR ->
                        WorkshopStatus(
                            icon = Icons.Outlined.Refresh,
                            title = stringResource(R.string.workshop_error_title),
                            subtitle = errorMessage ?: stringResource(R.string.workshop_error_subtitle),
                            actionLabel = stringResource(R.string.session_drawer_retry),
                            onAction = onRetry,
                        )

                    // An empty list in READY has two meanings, chosen by query.isBlank(). A blank
                    // query means there are no items at all, while a non-blank one means the
                    // search matched nothing. A whitespace-only query such as "  " counts as blank
                    // and shows the plain empty view.
                    WorkshopLoadState.READY ->
                        if (items.isEmpty()) {
                            WorkshopStatus(
                                icon = if (query.isBlank()) Icons.Outlined.Inventory2 else Icons.Outlined.SearchOff,
                                title =
                                    if (query.isBlank()) {
                                        stringResource(R.string.workshop_empty_title)
                                    } else {
                                        // The current query is passed as a format argument, so the
                                        // title can echo the search text.
                                        stringResource(R.string.workshop_search_empty_title, query)
                                    },
                                subtitle =
                                    if (query.isBlank()) {
                                        stringResource(R.string.workshop_empty_subtitle)
                                    } else {
                                        stringResource(R.string.workshop_search_empty_subtitle)
                                    },
                            )
                        } else {
                            // busyIds goes down with the items so each row can tell whether its id
                            // has an install or uninstall in progress. Both callbacks receive that
                            // item's Long id.
                            WorkshopList(
                                items = items,
                                busyIds = busyIds,
                                onInstall = onInstall,
                                onUninstall = onUninstall,
                            )
                        }
                }
            }
        }
    }
}
