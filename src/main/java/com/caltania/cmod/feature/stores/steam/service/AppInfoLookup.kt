package com.caltania.cmod.feature.stores.steam.service

import com.caltania.cmod.app.db.PluviaDatabase
import com.caltania.cmod.feature.stores.steam.data.SteamApp
import kotlinx.coroutines.CoroutineScope

/**
 * Looks up the app row for [appId].
 *
 * When no SteamService instance is live, falls back to opening
 * PluviaDatabase.getInstance() directly and pulling the DAO from there.
 */
internal class AppInfoLookup(private val appId: Int) : suspend (CoroutineScope) -> SteamApp? {
    override suspend fun invoke(scope: CoroutineScope): SteamApp? {
        // Prefers the live service's DAO. If opening the database throws, runCatching turns that
        // into null, so the lookup returns null instead of failing.
        val dao = SteamService.instance?.appDao
            ?: runCatching { PluviaDatabase.getInstance().steamAppDao() }.getOrNull()
            ?: return null
        return dao.findApp(appId)
    }
}
