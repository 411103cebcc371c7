package com.caltania.cmod.app.shell

import android.content.Context
import com.caltania.cmod.feature.stores.gog.data.GOGGame
import com.caltania.cmod.feature.stores.gog.service.GOGService

/**
 * Syncs the GOG game's cloud saves in automatic mode.
 */
internal suspend fun syncGogCloudSaves(context: Context, app: GOGGame) {
    // Uses the same "GOG_" plus id key as the uninstall path.
    GOGService.syncCloudSaves(context, "GOG_${app.id}", "auto")
}
