/*
 * Runs an Epic cloud save sync for one game, passing its id and the fixed mode string "auto".
 */
package com.caltania.cmod.app.shell

import android.content.Context
import com.caltania.cmod.feature.stores.epic.data.EpicGame
import com.caltania.cmod.feature.stores.epic.service.EpicCloudSavesManager

internal suspend fun syncEpicCloudSaves(
    context: Context,
    app: EpicGame,
) {
    EpicCloudSavesManager.syncCloudSaves(context, app.id, "auto")
}
