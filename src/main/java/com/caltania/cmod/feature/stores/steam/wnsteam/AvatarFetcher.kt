package com.caltania.cmod.feature.stores.steam.wnsteam

import com.caltania.cmod.app.PluviaApp
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import timber.log.Timber

/** Fetches Steam avatars (small, medium and full) into the app's cache, once per hash. */
object AvatarFetcher {
    /** The avatar host; each tier is `<hash><suffix>.jpg` under it. */
    @Volatile
    var baseUrl: String = "https://avatars.steamstatic.com/"

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val tiers = listOf("", "_medium", "_full")

    /** The cached file of one tier of [avatarHash]. */
    fun cacheFile(avatarHash: String, tier: String): File? =
        PluviaApp.getInstance()?.let { File(it.cacheDir, "avatars/$avatarHash$tier.jpg") }

    fun enqueueAllTiers(steamId: Long, avatarHash: String) {
        tiers.forEach { tier ->
            val file = cacheFile(avatarHash, tier) ?: return
            if (file.isFile) return@forEach
            scope.launch {
                runCatching {
                    val conn = URL("$baseUrl$avatarHash$tier.jpg").openConnection() as HttpURLConnection
                    try {
                        conn.connectTimeout = 8000
                        conn.readTimeout = 8000
                        file.parentFile?.mkdirs()
                        val tmp = File(file.path + ".part")
                        conn.inputStream.use { input -> tmp.outputStream().use { input.copyTo(it) } }
                        tmp.renameTo(file)
                    } finally {
                        conn.disconnect()
                    }
                }.onFailure { Timber.d(it, "avatar $avatarHash$tier of $steamId not fetched") }
            }
        }
    }
}
