/*
 * Wraps the GOG file verification for one game's id as a suspend callable, which
 * VerifyGogGameAction runs on the IO dispatcher.
 */
package com.caltania.cmod.app.shell

import android.content.Context
import com.caltania.cmod.feature.stores.gog.data.GOGGame
import com.caltania.cmod.feature.stores.gog.service.GOGService

internal class VerifyGogGameFiles(
    private val context: Context,
    private val app: GOGGame,
) {
    suspend operator fun invoke() =
        GOGService.verifyGameFiles(context, app.id)
}
