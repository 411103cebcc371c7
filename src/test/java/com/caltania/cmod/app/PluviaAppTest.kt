/*
 * Checks under Robolectric that NetworkMonitor.hasInternet follows the network callback the app
 * registers: losing the network clears the flag, and capabilities that include internet set it
 * again.
 */
package com.caltania.cmod.app

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.test.core.app.ApplicationProvider
import com.caltania.cmod.app.service.NetworkMonitor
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
    fun networkMonitorFollowsTheDefaultNetwork() {
        val cm = ApplicationProvider.getApplicationContext<PluviaApp>().getSystemService(ConnectivityManager::class.java)!!
        // The last callback the connectivity shadow holds is taken as the monitor's.
        val callback = shadowOf(cm).networkCallbacks.last()
        callback.onLost(cm.activeNetwork!!)
        assertFalse(NetworkMonitor.hasInternet.value)
        // These capabilities hold only the internet capability, which is enough to turn the flag
        // back on.
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        callback.onCapabilitiesChanged(cm.activeNetwork!!, caps)
        assertTrue(NetworkMonitor.hasInternet.value)
    }
}
