/*
 * Recomputes store login state and passes the current authentication result to readStateInternal.
 */
package com.caltania.cmod.feature.sync.google

import android.app.Activity
import timber.log.Timber

internal suspend fun refreshStoreLoginStateBody(activity: Activity): CloudSyncManager.StoreLoginSyncState {
    // With Google sync off, the authentication check is skipped and the not-signed-in state is
    // returned.
    if (!CloudSyncManager.isGoogleSyncEnabled(activity)) {
        return CloudSyncManager.notSignedInState(activity)
    }
    val authenticated = CloudSyncManager.isAuthenticatedBlocking(activity)
    Timber.tag("CloudSyncManager").d(
        "Refreshing store login sync state; authenticated=%s",
        authenticated,
    )
    return CloudSyncManager.readStateInternal(activity, authenticated)
}
