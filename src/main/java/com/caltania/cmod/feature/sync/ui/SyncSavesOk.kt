package com.caltania.cmod.feature.sync.ui

import android.app.Activity
import com.caltania.cmod.feature.steamcloudsync.SteamCloudSyncHelper
import com.caltania.cmod.runtime.container.Container

/**
 * Pull remote save files from Steam Cloud ("OK" semantic for the pull button).
 * Delegates to [SteamCloudSyncHelper.forceDownloadById].
 */
suspend fun syncSavesOk(
    activity: Activity,
    appId: Int,
    targetContainer: Container,
): Boolean = SteamCloudSyncHelper.forceDownloadById(activity, appId, targetContainer)
