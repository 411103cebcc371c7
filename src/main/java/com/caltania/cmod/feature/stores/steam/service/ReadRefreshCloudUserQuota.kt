/*
 * Returns the same cloudUserQuota property; refreshCloudQuota calls this reader.
 */
package com.caltania.cmod.feature.stores.steam.service

import com.caltania.cmod.feature.stores.steam.wnsteam.WnSteamSession

internal suspend fun WnSteamSession.readRefreshCloudUserQuota(): LongArray = cloudUserQuota
