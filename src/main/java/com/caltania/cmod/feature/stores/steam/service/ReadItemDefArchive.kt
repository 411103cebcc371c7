/*
 * Session extension that passes appId and caPath to getItemDefArchive unchanged.
 */
package com.caltania.cmod.feature.stores.steam.service

import com.caltania.cmod.feature.stores.steam.wnsteam.WnSteamSession

internal suspend fun WnSteamSession.readItemDefArchive(appId: Int, caPath: String): String? =
    getItemDefArchive(appId, caPath)
