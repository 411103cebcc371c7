/*
 * Starts an Epic library sync only when the given game list is empty; a non-empty list leaves
 * everything untouched.
 */
package com.caltania.cmod.app.shell

import android.content.Context
import com.caltania.cmod.feature.stores.epic.data.EpicGame
import com.caltania.cmod.feature.stores.epic.service.EpicService

internal suspend fun syncEpicLibraryIfEmpty(
    epicApps: List<EpicGame>,
    context: Context,
) {
    if (epicApps.isEmpty()) {
        EpicService.triggerLibrarySync(context)
    }
}
