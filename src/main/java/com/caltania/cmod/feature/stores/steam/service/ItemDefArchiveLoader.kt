/*
 * Holds an app id and CA path, and runs the session's item-definition archive fetch as a
 * suspending function value on the IO dispatcher.
 */
package com.caltania.cmod.feature.stores.steam.service

import com.caltania.cmod.feature.stores.steam.wnsteam.WnSteamSession
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Fetches the Steam inventory item-definition archive off the IO thread.
 */
internal class ItemDefArchiveLoader(
    private val appId: Int,
    private val caPath: String,
) : suspend (WnSteamSession) -> String? {
    /**
     * withContext returns whatever the session call returns, including null, after switching to
     * Dispatchers.IO.
     */
    override suspend fun invoke(session: WnSteamSession): String? = withContext(Dispatchers.IO) {
        session.getItemDefArchive(appId, caPath)
    }
}
