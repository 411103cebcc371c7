/*
 * Renders the Cloud Saves popup of a library game's detail view by turning the selected game into
 * the inputs CloudSavesContent needs. The store flags pick a game source, a library shortcut is
 * looked up for that source, and the source, shortcut and raw ids together give the game id handed
 * to the save screen. Cloud sync and offline toggles live in Compose state seeded from the
 * shortcut and written back through the activity. A sync tap starts a download on the IO
 * dispatcher behind a shared working flag, and closing clears activePopup.
 */
package com.caltania.cmod.app.shell

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource
import com.caltania.cmod.R
import com.caltania.cmod.feature.stores.gog.data.GOGGame
import com.caltania.cmod.feature.stores.steam.data.SteamApp
import com.caltania.cmod.feature.sync.google.GameSaveBackupManager
import com.caltania.cmod.feature.sync.google.GameSaveBackupManager.GameSource
import com.caltania.cmod.feature.sync.ui.CloudSavesContent
import com.caltania.cmod.runtime.container.ContainerManager
import com.caltania.cmod.shared.ui.toast.WinToast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Holds one snapshot of the detail view's selection; when isGog is true, gogGame must be non-null,
 * because it is dereferenced with !! below.
 */
internal class LibraryGameDetailCloudSavesContent(
    private val popup: UnifiedActivity.LibraryDetailPopup,
    private val isGog: Boolean,
    private val isEpic: Boolean,
    private val isCustom: Boolean,
    private val app: SteamApp,
    private val gogGame: GOGGame?,
    private val epicId: Int,
    private val activity: UnifiedActivity,
    private val context: Context,
    private val scope: CoroutineScope,
    private val activePopup: MutableState<UnifiedActivity.LibraryDetailPopup?>,
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        // Only CloudSaves renders anything; any other popup value reaches the else branch and
        // throws NoWhenBranchMatchedException during composition.
        when (popup) {
            UnifiedActivity.LibraryDetailPopup.CloudSaves -> {
                // Kept as a state object rather than only a delegate so it can be handed to the
                // download call, and remember keeps the flag across recompositions while a sync
                // runs.
                val isWorkingState = remember { mutableStateOf(false) }
                var isWorking by isWorkingState
                // The flags are checked in a fixed order, so GOG beats Epic and Epic beats Custom:
                // isGog false, isEpic true, isCustom true gives EPIC, and all three false gives
                // STEAM.
                val detailGameSource =
                    if (
                        isGog
                    ) {
                            GameSource.GOG
                        } else if (
                        isEpic
                    ) {
                            GameSource.EPIC
                        } else if (
                        isCustom
                    ) {
                            GameSource.CUSTOM
                        } else {
                            GameSource.STEAM
                        }
                // Remembered on the ids and flags so the shortcut search runs again only when the
                // selected game changes, not on every recomposition.
                val shortcut =
                    remember(app.id, gogGame?.id, epicId, isGog, isEpic, isCustom) {
                        val containerManager = ContainerManager(context)
                        if (isGog) {
                            // GOG shortcuts are matched on their game_source and gog_id extras;
                            // the first match wins, and null means no matching shortcut was found.
                            containerManager.loadShortcuts().firstOrNull {
                                it.getExtra("game_source") == "GOG" &&
                                    it.getExtra("gog_id") == gogGame!!.id
                            }
                        } else {
                            // Steam, Epic and custom games all go through the activity's lookup,
                            // which receives every flag and id needed to tell them apart.
                            activity.findLibraryShortcutForGame(
                                containerManager = containerManager,
                                steamApp = app,
                                isCustom = isCustom,
                                isEpic = isEpic,
                                epicId = epicId,
                            )
                        }
                    }
                // Uses the same flag order as the source above, so the id always matches the
                // chosen source; for example, epicId 42 gives "42", and a custom game without a
                // shortcut falls back to app.name.
                val detailGameId =
                    if (
                        isGog
                    ) {
                            gogGame!!.id
                        } else if (
                        isEpic
                    ) {
                            epicId.toString()
                        } else if (
                        isCustom
                    ) {
                            shortcut?.let { GameSaveBackupManager.customGameId(it) }
                                ?: app.name
                        } else {
                            app.id.toString()
                        }
                // Keyed on the shortcut's file path, so selecting a different shortcut re-reads
                // the stored setting, while a local toggle survives recompositions; a null
                // shortcut keys on null.
                var cloudSyncEnabled by
                    remember(shortcut?.file?.absolutePath) {
                        mutableStateOf(activity.isShortcutCloudSyncEnabled(shortcut))
                    }
                var offlineModeEnabled by
                    remember(shortcut?.file?.absolutePath) {
                        mutableStateOf(activity.isShortcutOfflineMode(shortcut))
                    }
                // Resolved here because stringResource only works inside composition; the plain
                // string is then captured by the sync lambda, which runs outside it.
                val providerLabel = when (detailGameSource) {
                    GameSource.GOG -> stringResource(R.string.preloader_platform_gog)
                    GameSource.EPIC -> stringResource(R.string.preloader_platform_epic)
                    GameSource.CUSTOM -> stringResource(R.string.preloader_platform_custom)
                    GameSource.STEAM -> stringResource(R.string.preloader_platform_steam)
                }
                // Each toggle updates local state first so the UI changes at once, then persists
                // it through the activity for the same possibly-null shortcut. The sync lambda
                // reads isWorking through its delegate on every tap, so remembering the lambda
                // does not freeze the flag's value.
                CloudSavesContent(
                    activity = activity,
                    isWorking = isWorking,
                    cloudSyncEnabled = cloudSyncEnabled,
                    offlineModeEnabled = offlineModeEnabled,
                    gameSource = detailGameSource,
                    gameId = detailGameId,
                    gameName = app.name,
                    shortcut = shortcut,
                    onCloudSyncEnabledChange =
                        { enabled ->
                            cloudSyncEnabled = enabled
                            activity.setShortcutCloudSyncEnabled(shortcut, enabled)
                            WinToast.show(
                                context,
                                if (enabled) context.getString(R.string.cloud_sync_enabled_summary)
                                else context.getString(R.string.cloud_sync_disabled_summary),
                                0,
                            )
                        },
                    onOfflineModeEnabledChange =
                        { enabled -> offlineModeEnabled = enabled
                            activity.setShortcutOfflineMode(shortcut, enabled)
                        },
                    onSyncGdrive = remember (scope, context, detailGameSource, detailGameId, shortcut, providerLabel) { { if(!isWorking) { isWorking = true
                       // The isWorking check above drops taps while a sync is running. Only the
                       // state passed below can clear the flag again. The sync runs on the IO
                       // dispatcher, off the main thread.
                       scope.launch(Dispatchers.IO) {
                         // The state object is passed instead of its current value, so the flag
                         // can be reset from the IO coroutine and composition sees the change.
                         downloadCloudSavesForGame(
                              context,
                              detailGameSource,
                              detailGameId,
                              shortcut,
                              providerLabel,
                              isWorkingState,
                          )
                       }
                    }} },
                    false,
                    false,
                    onClose = remember { { activePopup.value = null } },
                )
            }

            else -> throw NoWhenBranchMatchedException()
        }
    }
}
