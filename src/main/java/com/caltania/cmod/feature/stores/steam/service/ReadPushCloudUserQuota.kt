/*
 * Returns the session's cloudUserQuota array directly; pushCloudQuota calls this.
 */
package com.caltania.cmod.feature.stores.steam.service

import com.caltania.cmod.feature.stores.steam.wnsteam.WnSteamSession

internal suspend fun WnSteamSession.readPushCloudUserQuota(): LongArray = cloudUserQuota
