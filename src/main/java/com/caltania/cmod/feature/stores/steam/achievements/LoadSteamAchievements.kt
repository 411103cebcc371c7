/*
 * Loads a Steam app's achievement list through SteamService, giving it a per-app folder under the
 * cache directory.
 */
package com.caltania.cmod.feature.stores.steam.achievements

import android.content.Context
import com.caltania.cmod.feature.stores.steam.service.SteamService
import com.caltania.cmod.feature.stores.steam.statsgen.Achievement
import java.io.File

suspend fun loadSteamAchievements(
    context: Context,
    appId: Int,
): List<Achievement> {
    // Each appId gets its own folder, and an existing folder is reused because the result of
    // mkdirs is ignored.
    val dir = File(context.cacheDir, "achievements_$appId").also { it.mkdirs() }
    return SteamService.loadAchievements(appId, dir.absolutePath)
}
