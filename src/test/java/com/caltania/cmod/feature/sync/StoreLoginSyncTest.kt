/*
 * Checks the message strings that CloudSyncManager's store-login backup and restore return when
 * there is nothing to move, and that switching Google sync off takes over the backup's answer. It
 * also checks that refreshing the login state reports no Google sign-in.
 */
package com.caltania.cmod.feature.sync

import androidx.activity.ComponentActivity
import com.caltania.cmod.R
import com.caltania.cmod.feature.stores.steam.utils.PrefManager
import com.caltania.cmod.feature.sync.google.CloudSyncManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StoreLoginSyncTest {
    private val activity by lazy { Robolectric.buildActivity(ComponentActivity::class.java).setup().get() }

    @Test
    fun nothingToBackUpOrRestoreGivesItsMessage() = runBlocking {
        // An empty Steam token leaves no local store login, so backup reports no local logins and
        // restore reports none backed up.
        PrefManager.refreshToken = ""
        assertEquals(activity.getString(R.string.google_cloud_no_local_logins), CloudSyncManager.backupStoreLogins(activity))
        assertEquals(activity.getString(R.string.google_cloud_no_backed_up_logins), CloudSyncManager.restoreStoreLogins(activity))
        CloudSyncManager.setGoogleSyncEnabled(activity, false)
        // With sync off, the same backup call gives the sync-disabled message instead of the
        // no-logins one.
        assertEquals(activity.getString(R.string.google_cloud_sync_disabled), CloudSyncManager.backupStoreLogins(activity))
        assertFalse(CloudSyncManager.refreshStoreLoginState(activity).googleSignedIn)
    }
}
