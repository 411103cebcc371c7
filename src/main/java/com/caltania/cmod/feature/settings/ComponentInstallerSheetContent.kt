/*
 * Shows a size-capped, centred popup for installing catalog components into a container, with a
 * body chosen from the current catalog UI state. The class is itself a composable lambda, so
 * calling it draws a header with the container name and dismiss callback, then a spinner, an error
 * view or the component list. Installing an item first writes a queued Running entry into the
 * shared installStates map under the component's name, then runs installComponent on the IO
 * dispatcher in the supplied scope, passing it that same map.
 */
package com.caltania.cmod.feature.settings

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.caltania.cmod.runtime.container.Container
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class ComponentInstallerSheetContent(
    private val container: Container,
    private val onDismiss: () -> Unit,
    private val installStates: SnapshotStateMap<String, InstallUi>,
    private val scope: CoroutineScope,
    private val context: Context,
    private val uiState: MutableState<CatalogUiState>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxSize()
                .safeDrawingPadding()
                .padding(horizontal = 20.dp, vertical = 16.dp),
            contentAlignment = Alignment.Center
        ) {
            // The width is the smaller of the available width and 420dp: 360dp available gives
            // 360dp, and 600dp available gives 420dp.
            val popupWidth = if (maxWidth < 420.dp) maxWidth else 420.dp
            // The height follows the same rule with a 500dp cap, so a short screen shrinks the
            // popup instead of letting it overflow.
            val popupHeight = if (maxHeight < 500.dp) maxHeight else 500.dp

            Column(
                modifier = Modifier
                    .width(popupWidth)
                    .height(popupHeight)
                    .clip(RoundedCornerShape(18.dp))
                    .background(SheetRoot)
                    .border(1.dp, SheetOutline, RoundedCornerShape(18.dp))
            ) {
                SheetHeader(container.name, onDismiss)
                // weight(1f) gives this body all the popup height left under the header.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f)
                ) {
                    // Reading uiState.value here makes the body recompose whenever the state is
                    // replaced.
                    when (val state = uiState.value) {
                        CatalogUiState.Loading -> {
                            SheetCentered {
                                CircularProgressIndicator(
                                    color = SheetAccent,
                                    strokeWidth = 2.dp,
                                    modifier = Modifier.size(28.dp)
                                )
                            }
                        }

                        is CatalogUiState.Error -> {
                            SheetCentered {
                                ErrorContent(state)
                            }
                        }

                        is CatalogUiState.Loaded -> {
                            // The handler is remembered by scope, context and container, so
                            // recompositions reuse it until one of those changes. The Queued entry
                            // is set synchronously, before the coroutine starts, so the list shows
                            // progress at once.
                            val onInstall = remember(scope, context, container) {
                                { item: CatalogComponent ->
                                    installStates[item.name] = InstallUi.Running("Queued…")
                                    // The install runs on the IO dispatcher, off the main thread.
                                    scope.launch(Dispatchers.IO) {
                                        installComponent(installStates, item, context, container)
                                    }
                                }
                            }
                            ComponentList(state.items, installStates, onInstall)
                        }
                    }
                }
            }
        }
    }

}
