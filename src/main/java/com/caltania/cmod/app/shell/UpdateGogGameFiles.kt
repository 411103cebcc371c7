/*
 * Wraps the GOG file update for one game's id as a suspend callable, passing the context along to
 * the service.
 */
package com.caltania.cmod.app.shell

import android.content.Context
import com.caltania.cmod.feature.stores.gog.data.GOGGame
import com.caltania.cmod.feature.stores.gog.service.GOGService

internal class UpdateGogGameFiles(
    private val context: Context,
    private val app: GOGGame,
) {
    suspend operator fun invoke() =
        GOGService.updateGameFiles(context, app.id)
}
