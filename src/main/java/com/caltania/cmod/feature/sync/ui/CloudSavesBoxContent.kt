/*
 * Renders the Cloud Saves card body as a composable function object that Compose invokes with the
 * enclosing box's constraints scope. Invoke stacks two rows 8 dp apart: sync and push on top, then
 * import and a caller-supplied Google backup action. Each action is built from the constructor
 * values at every recomposition and drawn at once through its own invoke. The same steamBusy
 * instance goes to sync, push and import, and the same historyRefreshKey to sync and push, so any
 * write by one is visible to the others.
 */
package com.caltania.cmod.feature.sync.ui

import android.app.Activity
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.caltania.cmod.runtime.container.Container
import com.caltania.cmod.runtime.container.Shortcut
import kotlinx.coroutines.CoroutineScope

/**
 * Box-content lambda for the Cloud Saves card. Lays out the Steam actions in two rows:
 * sync and push on the first, import and the Google backup action on the second.
 */
internal class CloudSavesBoxContent(
    private val steamAppIdInt: Int?,
    private val scope: CoroutineScope,
    private val activity: Activity,
    private val targetContainer: Container?,
    private val notify: (String, Int) -> Unit,
    private val steamSyncSuccess: String,
    private val steamSyncFailed: String,
    private val steamBusy: MutableState<Boolean>,
    private val historyRefreshKey: MutableState<Int>,
    private val shortcut: Shortcut,
    private val importLauncher: ManagedActivityResultLauncher<Array<String>, List<Uri>>,
    private val steamImportPickerUnavailable: String,
    private val steamPushSuccess: String,
    private val steamPushFailed: String,
    private val backupToGoogleAction: @Composable (Modifier) -> Unit,
) : @Composable (BoxWithConstraintsScope) -> Unit {
        /**
         * The constraints scope is not read here; it is only forwarded to the import action.
         */
        @Composable
        override fun invoke(constraintsScope: BoxWithConstraintsScope) {
          Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
          ) {
            // Each child gets weight 1f, so the two split the width left after the 8 dp gap
            // evenly; for example, a 328 dp row leaves 320 dp, giving 160 dp each.
            Row(
              modifier = Modifier.fillMaxWidth(),
              horizontalArrangement = Arrangement.spacedBy(8.dp),
              verticalAlignment = Alignment.Top,
            ) {
              // Sync is the only action given targetContainer.
              CloudSavesSyncAction(
                steamAppIdInt = steamAppIdInt,
                scope = scope,
                activity = activity,
                targetContainer = targetContainer,
                notify = notify,
                steamSyncSuccess = steamSyncSuccess,
                steamSyncFailed = steamSyncFailed,
                steamBusy = steamBusy,
                historyRefreshKey = historyRefreshKey,
              ).invoke(Modifier.weight(1f))
              // Push gets shortcut instead of targetContainer, and shares the busy flag and
              // refresh key with sync.
              CloudSavesPushAction(
                shortcut = shortcut,
                steamAppIdInt = steamAppIdInt,
                scope = scope,
                activity = activity,
                notify = notify,
                steamPushSuccess = steamPushSuccess,
                steamPushFailed = steamPushFailed,
                steamBusy = steamBusy,
                historyRefreshKey = historyRefreshKey,
              ).invoke(Modifier.weight(1f))
            }

            // Uses the same arrangement and weights as the first row, so the actions line up as
            // two equal columns.
            Row(
              modifier = Modifier.fillMaxWidth(),
              horizontalArrangement = Arrangement.spacedBy(8.dp),
              verticalAlignment = Alignment.Top,
            ) {
              // Import gets the picker launcher, the constraints scope and an unavailable-picker
              // message, but no coroutine scope, activity or refresh key.
              CloudSavesImportAction(
                shortcut = shortcut,
                steamAppIdInt = steamAppIdInt,
                constraintsScope = constraintsScope,
                importLauncher = importLauncher,
                notify = notify,
                steamImportPickerUnavailable = steamImportPickerUnavailable,
                steamBusy = steamBusy,
              ).invoke(Modifier.weight(1f))
              // The backup slot only receives the weight modifier, so whatever the caller passes
              // fills the other half of the row.
              backupToGoogleAction(Modifier.weight(1f))
            }
          }
        }
      }
