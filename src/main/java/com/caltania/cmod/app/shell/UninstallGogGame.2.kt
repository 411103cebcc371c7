package com.caltania.cmod.app.shell

import android.content.Context
import com.caltania.cmod.feature.stores.gog.data.GOGGame
import com.caltania.cmod.feature.stores.gog.data.LibraryItem
import com.caltania.cmod.feature.stores.gog.service.GOGService
import com.caltania.cmod.feature.stores.steam.data.SteamApp
import com.caltania.cmod.feature.stores.steam.enums.GameSource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * gogGame must be non-null; the `!!` below throws before anything is deleted.
 */
internal suspend fun uninstallGogGame(
    context: Context,
    gogGame: GOGGame?,
    activity: UnifiedActivity,
    app: SteamApp,
    onDismissRequest: () -> Unit,
) {
    // Construct the LibraryItem from the GOG game
    val libraryItem =
        LibraryItem(
            appId = "GOG_${gogGame!!.id}",
            name = gogGame.title,
            gameSource = GameSource.GOG,
        )
    // appId carries a "GOG_" prefix, e.g. id 42 becomes "GOG_42".
    val result = GOGService.deleteGame(context, libraryItem)
    // The result is shown on the main thread because it touches the UI.
    withContext(Dispatchers.Main) {
        showGogUninstallResult(result, context, activity, app, onDismissRequest)
    }
}
