/*
 * Queries the Steam store appdetails endpoint for one app and pulls the app's name out of the JSON
 * reply.
 */
package com.caltania.cmod.feature.stores.steam.service

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

// Looks up the app's name on the Steam store; any failure yields an empty string.
private suspend fun resolveGameNameFetched(appId: Int): String {
    return runCatching {
        val url = URL("https://store.steampowered.com/api/appdetails?appids=$appId&filters=basic")
        val conn = url.openConnection() as HttpURLConnection
        // Both timeouts are eight seconds, and runCatching turns a timeout into an empty string.
        conn.connectTimeout = 8000
        conn.readTimeout = 8000
        conn.setRequestProperty("User-Agent", "Mozilla/5.0")
        val json = JSONObject(conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() })
        // The reply object is keyed by the id as text.
        val appObj = json.optJSONObject("$appId")
        // A name is returned only when the success flag is true, and missing data gives an empty
        // string.
        if (appObj?.optBoolean("success") == true) {
            appObj.optJSONObject("data")?.optString("name") ?: ""
        } else ""
    }.getOrDefault("")
}
