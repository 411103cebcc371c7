package com.caltania.cmod.feature.sync.ui

import android.app.Activity
import com.caltania.cmod.feature.steamcloudsync.SteamCloudSyncHelper
import com.caltania.cmod.runtime.container.Shortcut

/**
 * Push local save files to Steam Cloud ("OK" semantic for the push button).
 * Delegates to [SteamCloudSyncHelper.uploadLocalSavesBlocking].
 */
suspend fun pushSavesOk(
    activity: Activity,
    sc: Shortcut,
): Boolean = SteamCloudSyncHelper.uploadLocalSavesBlocking(activity, sc)
