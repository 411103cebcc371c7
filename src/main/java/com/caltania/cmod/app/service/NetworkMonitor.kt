/*
 * Keeps one observable flag that tells whether the system's default network offers internet
 * capability. init seeds the flag from the active network, then a default-network callback sets it
 * on each capability change and clears it when the network is lost. Readers read or collect
 * hasInternet.
 */
package com.caltania.cmod.app.service

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Follows the default network and tells whether it reaches the internet. Started once from the
 * Application.
 */
object NetworkMonitor {
    /**
     * Starts false, so the flag reports no internet before init runs or when no
     * ConnectivityManager is available.
     */
    private val _hasInternet = MutableStateFlow(false)
    val hasInternet: StateFlow<Boolean> = _hasInternet.asStateFlow()

    fun init(context: Context) {
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return
        _hasInternet.value = cm.getNetworkCapabilities(cm.activeNetwork).hasInternet()
        cm.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
            override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
                _hasInternet.value = capabilities.hasInternet()
            }

            override fun onLost(network: Network) {
                _hasInternet.value = false
            }
        })
    }

    /**
     * With a nullable receiver, a null capabilities object, such as one for no active network,
     * counts as no internet.
     */
    private fun NetworkCapabilities?.hasInternet(): Boolean =
        this?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
}
