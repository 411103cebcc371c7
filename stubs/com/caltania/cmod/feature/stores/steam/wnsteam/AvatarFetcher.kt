package com.caltania.cmod.feature.stores.steam.wnsteam

import com.caltania.cmod.app.PluviaApp
import java.io.File

/**
 * Stand-in for the fetch of Steam avatars from Steam's avatar CDN: the account folder (see
 * [WnLibSteamClient]) keeps each avatar as avatars/<hash>.jpg, and fetching copies it into the app's
 * files as avatars/<steamId>.jpg.
 */
object AvatarFetcher {
    private fun cacheFile(steamId: Long): File? = PluviaApp.getInstance()?.let { File(it.filesDir, "avatars/$steamId.jpg") }

    /** Fetches the avatar with [avatarHash] for [steamId]; a hash the folder lacks leaves the cache as it is. */
    @JvmStatic
    fun enqueueAllTiers(steamId: Long, avatarHash: String) {
        val ctx = PluviaApp.getInstance() ?: return
        val src = File(WnLibSteamClient.accountDir(ctx), "avatars/$avatarHash.jpg").takeIf { it.isFile } ?: return
        cacheFile(steamId)?.let { src.copyTo(it, overwrite = true) }
    }

    /** The avatar fetched for [steamId], if any. */
    @JvmStatic
    fun cachedAvatar(steamId: Long): File? = cacheFile(steamId)?.takeIf { it.isFile }
}
