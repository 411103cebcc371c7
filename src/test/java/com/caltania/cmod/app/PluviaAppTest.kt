package com.caltania.cmod.app

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.caltania.cmod.app.service.NetworkMonitor
import com.caltania.cmod.app.shell.ArtworkRefreshDisposable
import com.caltania.cmod.app.shell.ArtworkRefreshListener
import com.caltania.cmod.feature.stores.common.Store
import com.caltania.cmod.feature.stores.common.StoreSessionEvent
import com.caltania.cmod.feature.stores.common.StoreSessionEventBus
import com.caltania.cmod.feature.stores.epic.service.EndProcessListener
import com.caltania.cmod.feature.stores.steam.events.AndroidEvent
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class PluviaAppTest {
    @Test
    fun eventsReachRegisteredListenersUntilRemoved() {
        val key = mutableStateOf(0)
        val listener = ArtworkRefreshListener(key)
        PluviaApp.events.onJava(AndroidEvent.LibraryArtworkChanged::class, listener)
        PluviaApp.events.emit(AndroidEvent.LibraryArtworkChanged)
        PluviaApp.events.emit(AndroidEvent.EndProcess)
        assertEquals(1, key.value)
        ArtworkRefreshDisposable(listener).dispose()
        PluviaApp.events.emit(AndroidEvent.LibraryArtworkChanged)
        assertEquals(1, key.value)

        val ended = mutableIntStateOf(0)
        PluviaApp.events.on(AndroidEvent.EndProcess::class, EndProcessListener { ended.intValue++; "done" })
        assertEquals(listOf("done"), PluviaApp.events.emit(AndroidEvent.EndProcess))
        assertEquals(1, ended.intValue)
    }

    @Test
    fun networkMonitorFollowsTheDefaultNetwork() {
        val cm = ApplicationProvider.getApplicationContext<PluviaApp>().getSystemService(ConnectivityManager::class.java)!!
        val callback = shadowOf(cm).networkCallbacks.last()
        callback.onLost(cm.activeNetwork!!)
        assertFalse(NetworkMonitor.hasInternet.value)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        callback.onCapabilitiesChanged(cm.activeNetwork!!, caps)
        assertTrue(NetworkMonitor.hasInternet.value)
    }

    @Test
    fun storeSessionExpiryReachesCollectors() = runTest {
        val received = async(start = CoroutineStart.UNDISPATCHED) { StoreSessionEventBus.events.first() }
        StoreSessionEventBus.emit(StoreSessionEvent.SessionExpired(Store.GOG))
        assertEquals(StoreSessionEvent.SessionExpired(Store.GOG), received.await())
    }
}
