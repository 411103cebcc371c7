package com.caltania.cmod.feature.sync

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.runtime.mutableStateOf
import com.caltania.cmod.R
import com.caltania.cmod.feature.stores.steam.utils.PrefManager
import com.caltania.cmod.feature.sync.google.CloudSyncManager
import com.caltania.cmod.feature.sync.google.backupAndRefreshStoreLogins
import com.caltania.cmod.feature.sync.google.restoreAndRefreshStoreLogins
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class StoreLoginSyncTest {
    private val activity by lazy { Robolectric.buildActivity(ComponentActivity::class.java).setup().get() }

    @Test
    fun backsUpRestoresAndSmartSyncsTheStoreLogins() = runBlocking {
        PrefManager.refreshToken = "token-1"
        PrefManager.steamUserName = "alice"
        val state = mutableStateOf(CloudSyncManager.readCachedStoreLoginState(activity))
        val signedIn = mutableStateOf(false)
        val busy = mutableStateOf(true)

        backupAndRefreshStoreLogins(activity, activity, state, signedIn, busy)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(activity.getString(R.string.google_cloud_logins_backed_up), ShadowToast.getTextOfLatestToast())
        assertTrue(signedIn.value)
        assertFalse(busy.value)
        assertEquals(setOf("steam"), state.value.remoteStores)

        // A device without the login gets it back from a smart sync.
        PrefManager.refreshToken = ""
        PrefManager.steamUserName = ""
        val summary = CloudSyncManager.performSmartSync(activity, preferRestoreForMissingStores = true)
        assertEquals(setOf("steam"), summary.restoredStores)
        assertEquals(setOf("steam"), summary.localStores)
        assertEquals("token-1", PrefManager.refreshToken)
        assertEquals("alice", PrefManager.steamUserName)
        // Stores present on both sides are left alone.
        assertTrue(CloudSyncManager.performSmartSync(activity, preferRestoreForMissingStores = true).restoredStores.isEmpty())

        // An explicit restore overwrites the local login.
        PrefManager.refreshToken = "token-2"
        busy.value = true
        restoreAndRefreshStoreLogins(activity, activity, state, signedIn, busy)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(activity.getString(R.string.google_cloud_logins_restored), ShadowToast.getTextOfLatestToast())
        assertEquals("token-1", PrefManager.refreshToken)
        assertFalse(busy.value)
    }

    @Test
    fun nothingToBackUpOrRestoreGivesItsMessage() = runBlocking {
        PrefManager.refreshToken = ""
        assertEquals(activity.getString(R.string.google_cloud_no_local_logins), CloudSyncManager.backupStoreLogins(activity))
        assertEquals(activity.getString(R.string.google_cloud_no_backed_up_logins), CloudSyncManager.restoreStoreLogins(activity))
        CloudSyncManager.setGoogleSyncEnabled(activity, false)
        assertEquals(activity.getString(R.string.google_cloud_sync_disabled), CloudSyncManager.backupStoreLogins(activity))
        assertFalse(CloudSyncManager.refreshStoreLoginState(activity).googleSignedIn)
    }
}
