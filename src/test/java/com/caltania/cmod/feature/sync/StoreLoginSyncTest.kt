package com.caltania.cmod.feature.sync

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.runtime.mutableStateOf
import com.caltania.cmod.R
import com.caltania.cmod.feature.stores.epic.service.EpicAuthManager
import com.caltania.cmod.feature.stores.gog.service.GOGAuthManager
import com.caltania.cmod.feature.stores.gog.service.GOGCredentials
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
        val gog = activity.getSharedPreferences("gog", 0)
        gog.edit().putString("refresh_token", "gog-1").putString("user_id", "u7").putLong("expires_at", 5L).commit()
        activity.getSharedPreferences("epic_auth", 0).edit().putString("refresh_token", "epic-1").commit()
        val state = mutableStateOf(CloudSyncManager.readCachedStoreLoginState(activity))
        val signedIn = mutableStateOf(false)
        val busy = mutableStateOf(true)

        backupAndRefreshStoreLogins(activity, activity, state, signedIn, busy)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(activity.getString(R.string.google_cloud_logins_backed_up), ShadowToast.getTextOfLatestToast())
        assertTrue(signedIn.value)
        assertFalse(busy.value)
        assertEquals(setOf("steam", "gog", "epic"), state.value.remoteStores)

        // A device without the login gets it back from a smart sync.
        PrefManager.refreshToken = ""
        PrefManager.steamUserName = ""
        GOGAuthManager.logout(activity)
        EpicAuthManager.logout(activity)
        val summary = CloudSyncManager.performSmartSync(activity, preferRestoreForMissingStores = true)
        assertEquals(setOf("steam", "gog", "epic"), summary.restoredStores)
        assertEquals(setOf("steam", "gog", "epic"), summary.localStores)
        assertEquals("token-1", PrefManager.refreshToken)
        assertEquals("alice", PrefManager.steamUserName)
        assertEquals(GOGCredentials("", "gog-1", "u7", 5L), GOGAuthManager.getStoredCredentials(activity))
        assertTrue(EpicAuthManager.hasStoredCredentials(activity))
        // Stores present on both sides are left alone.
        assertTrue(CloudSyncManager.performSmartSync(activity, preferRestoreForMissingStores = true).restoredStores.isEmpty())

        // An explicit restore overwrites the local login.
        PrefManager.refreshToken = "token-2"
        gog.edit().putString("refresh_token", "gog-2").commit()
        busy.value = true
        restoreAndRefreshStoreLogins(activity, activity, state, signedIn, busy)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(activity.getString(R.string.google_cloud_logins_restored), ShadowToast.getTextOfLatestToast())
        assertEquals("token-1", PrefManager.refreshToken)
        assertEquals("gog-1", GOGAuthManager.getStoredCredentials(activity)!!.refreshToken)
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
