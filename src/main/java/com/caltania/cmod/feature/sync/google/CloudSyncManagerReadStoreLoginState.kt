/*
 * Returns the cached store login state without checking authentication again.
 */
package com.caltania.cmod.feature.sync.google

import android.app.Activity

internal suspend fun readStoreLoginStateBody(activity: Activity): CloudSyncManager.StoreLoginSyncState =
    CloudSyncManager.readCachedStoreLoginState(activity)
