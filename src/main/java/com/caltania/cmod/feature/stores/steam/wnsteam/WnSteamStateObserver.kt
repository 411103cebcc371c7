package com.caltania.cmod.feature.stores.steam.wnsteam

/** Connection state changes (0 disconnected, 1 connecting, 2 connected, 3 logged on) and client messages. */
interface WnSteamStateObserver {
    fun onStateChanged(state: Int)

    fun onClientMessage(emsg: Int, eresult: Int, body: ByteArray)
}
