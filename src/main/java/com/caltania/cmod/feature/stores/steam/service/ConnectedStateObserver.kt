/*
 * Resumes a suspended connect wait from session state callbacks: state 2 resumes with true, state
 * 0 with false, and other states and client messages are ignored.
 */
package com.caltania.cmod.feature.stores.steam.service

import com.caltania.cmod.feature.stores.steam.wnsteam.WnSteamStateObserver
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

class ConnectedStateObserver(
    private val cont: CancellableContinuation<Boolean>,
) : WnSteamStateObserver {
    override fun onStateChanged(state: Int) {
        // Once the continuation has resumed or been cancelled, later callbacks return here instead
        // of resuming it twice.
        if (!cont.isActive) return
        when (state) {
            2 -> {
                cont.resume(true)
            }
            0 -> {
                cont.resume(false)
            }
            else -> {}
        }
    }
    override fun onClientMessage(emsg: Int, eresult: Int, body: ByteArray) {
        // Not needed for connect-only path.
    }
}
