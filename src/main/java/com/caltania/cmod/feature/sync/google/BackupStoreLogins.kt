package com.caltania.cmod.feature.sync.google

import android.app.Activity
import android.content.Context
import androidx.compose.runtime.MutableState
import com.caltania.cmod.shared.ui.toast.WinToast

/**
 * Backs up the store logins to the cloud, toasts the result, then
 * re-reads the sync state.
 *
 * Always resets [busy] to false when done.
 */
suspend fun backupAndRefreshStoreLogins(
    activity: Activity,
    context: Context,
    syncState: MutableState<CloudSyncManager.StoreLoginSyncState>,
    googleSignedIn: MutableState<Boolean>,
    busy: MutableState<Boolean>,
) {
    try {
        val msg = CloudSyncManager.backupStoreLogins(activity)
        WinToast.show(context, msg)
        syncState.value = CloudSyncManager.refreshStoreLoginState(activity)
        // Keeps the sign-in flag in step with the freshly read state.
        googleSignedIn.value = syncState.value.googleSignedIn
    } finally {
        // Runs even if the backup or refresh throws; the exception still propagates.
        busy.value = false
    }
}
