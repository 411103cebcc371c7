package com.caltania.cmod.feature.stores.steam.service

import com.caltania.cmod.feature.stores.steam.wnsteam.WnSteamSession
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Loads the binary achievement schema bytes for [appId] off the IO thread.
 */
internal class AchievementSchemaLoader(private val appId: Int) : suspend (WnSteamSession) -> ByteArray {
    /**
     * Runs on the IO dispatcher so the blocking schema load never runs on the caller's dispatcher.
     */
    override suspend fun invoke(session: WnSteamSession): ByteArray = withContext(Dispatchers.IO) {
        session.loadSchemaBytes(appId)
    }
}
