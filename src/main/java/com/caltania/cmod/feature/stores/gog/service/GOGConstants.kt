package com.caltania.cmod.feature.stores.gog.service

import android.content.Context
import android.os.Environment
import java.io.File

/** GOG's hosts, client and install folders. */
object GOGConstants {
    const val GOG_AUTH_URL = "https://auth.gog.com"
    const val GOG_EMBED_URL = "https://embed.gog.com"
    const val GOG_API_URL = "https://api.gog.com"
    const val GOG_CONTENT_SYSTEM_URL = "https://content-system.gog.com"
    const val GOG_CDN_URL = "https://cdn.gog.com"
    const val GOG_REMOTE_CONFIG_URL = "https://remote-config.gog.com"
    const val GOG_CLOUD_STORAGE_URL = "https://cloudstorage.gog.com"

    /** The Galaxy client the app signs in as. */
    const val GOG_CLIENT_ID = "46899977096215655"
    const val GOG_CLIENT_SECRET = "9d85c43b1482497dbbce61f6e4aa173a433796eeae2ca8c5f6129f2dc4de46d9"
    const val GOG_REDIRECT_URI = "https://embed.gog.com/on_login_success?origin=client"

    /** The OAuth page the sign-in screen opens. */
    val GOG_AUTH_LOGIN_URL =
        "$GOG_AUTH_URL/auth?client_id=$GOG_CLIENT_ID&redirect_uri=${android.net.Uri.encode(GOG_REDIRECT_URI)}" +
            "&response_type=code&layout=client2"

    const val PREFS_NAME = "gog"

    /**
     * Setting (in the [PREFS_NAME] preferences): a server that answers for every GOG host, e.g.
     * "http://127.0.0.1:8080"; host "https://api.gog.com/x" is then asked as "<server>/api.gog.com/x".
     */
    const val PREF_SERVER_OVERRIDE = "server_override"

    /** Where games go unless the user picks another folder. */
    val defaultGOGGamesPath: String
        get() = File(Environment.getExternalStorageDirectory(), "GOG Games").path

    /** The URL of [path] on [host] (one of the hosts above), honouring the server setting. */
    fun url(context: Context, host: String, path: String): String {
        val override = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(PREF_SERVER_OVERRIDE, null)
        return if (override.isNullOrBlank()) host + path else override.trimEnd('/') + "/" + host.substringAfter("://") + path
    }

    /** Points a full GOG URL (such as a manifest link from a build list) at the server setting. */
    fun rewrite(context: Context, fullUrl: String): String {
        val host = fullUrl.substringBefore("://") + "://" + fullUrl.substringAfter("://").substringBefore('/')
        return url(context, host, fullUrl.removePrefix(host))
    }

    /** The folder name of a game under an install root: its title without characters file systems refuse. */
    fun gameFolderName(title: String): String = title.replace(Regex("[\\\\/:*?\"<>|]"), "").trim()

    fun getGameInstallPath(title: String): String = File(defaultGOGGamesPath, gameFolderName(title)).path
}
