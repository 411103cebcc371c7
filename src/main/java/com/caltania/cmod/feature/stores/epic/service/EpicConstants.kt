package com.caltania.cmod.feature.stores.epic.service

import android.content.Context
import com.caltania.cmod.feature.stores.steam.utils.PrefManager
import java.io.File

/** Epic's service hosts and the local folders of Epic games. */
object EpicConstants {
    const val OAUTH_HOST = "account-public-service-prod03.ol.epicgames.com"
    const val LIBRARY_HOST = "library-service.live.use1a.on.epicgames.com"
    const val CATALOG_HOST = "catalog-public-service-prod06.ol.epicgames.com"
    const val LAUNCHER_HOST = "launcher-public-service-prod06.ol.epicgames.com"
    const val DATASTORAGE_HOST = "datastorage-public-service-liveegs.live.use1a.on.epicgames.com"

    /** URL of [path] on [host], or on the server the epicApiBaseUrl setting names. */
    fun url(host: String, path: String): String =
        PrefManager.epicApiBaseUrl.ifEmpty { "https://$host" }.trimEnd('/') + path

    fun defaultEpicGamesPath(context: Context): String =
        File(context.getExternalFilesDir(null) ?: context.filesDir, "Epic Games").absolutePath

    /** The default folder of a game: its name with only letters, digits, space, '-' and '_' kept. */
    fun getGameInstallPath(context: Context, name: String): String =
        File(defaultEpicGamesPath(context), name.replace(Regex("[^a-zA-Z0-9 \\-_]"), "").trim()).absolutePath
}
