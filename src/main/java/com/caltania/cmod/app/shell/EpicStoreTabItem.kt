/*
 * Draws one row of the Epic store grid. Each row is a fixed-height box that attaches the focus
 * requester for its index, when the list has one, and hands the activity's capsule its install,
 * focus and controller state. It reads the shared focus index and, on click, writes the game's id
 * into the shared selection state.
 */
package com.caltania.cmod.app.shell

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.Dp

import com.caltania.cmod.feature.stores.epic.data.EpicGame
import com.caltania.cmod.runtime.input.ControllerHelper

internal class EpicStoreTabItem(
    private val focusRequesters: List<FocusRequester>,
    private val activity: UnifiedActivity,
    private val installStateById: Map<Int, Boolean>,
    private val focusIndex: State<Int>,
    private val selectedAppId: MutableState<Int?>,
) {
        @Composable
        operator fun invoke(
            app: EpicGame,
            index: Int,
            rowHeight: Dp,
        ) {
            // Only rows that have a matching focus requester can take focus
            val focusRequester = if (index in focusRequesters.indices) {
                focusRequesters[index]
            } else {
                null
            }
            Box(
                modifier = Modifier
                    .height(rowHeight)
                    .then(
                        if (focusRequester != null) {
                            // Rows whose index is past the end of the requester list get a plain
                            // Modifier, so they still render but have no requester to be focused
                            // through.
                            Modifier.focusRequester(focusRequester)
                        } else {
                            Modifier
                        },
                    ),
                contentAlignment = Alignment.TopStart,
            ) {
                // A game counts as installed only when the map holds true for its id, so a missing
                // id means not installed. The row is drawn focused when its index equals the
                // shared focus index (index 3 with focusIndex 3). The click lambda is remembered
                // per app, so recomposition reuses it until the game changes.
                activity.EpicStoreCapsule(
                    game = app,
                    installed = installStateById[app.id] == true,
                    focused = index == focusIndex.value,
                    controllerHelp = ControllerHelper.isControllerConnected(),
                    onClick = remember(app) { { selectedAppId.value = app.id } },
                )
            }
        }
}
