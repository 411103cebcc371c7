package com.caltania.cmod.feature.stores.steam.service

import com.caltania.cmod.feature.stores.steam.data.PICSRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import org.json.JSONArray
import org.json.JSONObject

/**
 * Fetches the product info of each batch of apps (with their access tokens) and stores the apps,
 * keeping the package and install folder the rows already had.
 */
internal class AppPicsCollector(
    private val scope: CoroutineScope,
    private val service: SteamService,
) : FlowCollector<List<PICSRequest>> {
    override suspend fun emit(value: List<PICSRequest>) {
        val json = SteamService.withWnSession { s ->
            val tokens = JSONObject(s.fetchPicsAccessTokens(value.map { it.id })).optJSONObject("apps") ?: JSONObject()
            val requests =
                value.map { if (it.accessToken != 0L) it else PICSRequest(it.id, tokens.optLong("${it.id}")) }
            picsAppProductInfo(s, requests)
        } ?: return
        val arr = JSONArray(json)
        val apps = (0 until arr.length()).map { i ->
            val app = SteamService.parseApp(arr.getJSONObject(i))
            val old = service.appDao.findApp(app.id) ?: return@map app
            app.copy(packageId = old.packageId, installDir = old.installDir.takeIf { it.startsWith("/") } ?: app.installDir)
        }
        if (apps.isNotEmpty()) service.saveSteamApps(apps)
    }
}
