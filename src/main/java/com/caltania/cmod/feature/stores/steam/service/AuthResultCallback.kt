package com.caltania.cmod.feature.stores.steam.service

import com.caltania.cmod.feature.stores.steam.wnsteam.WnAuthCallback
import com.caltania.cmod.feature.stores.steam.wnsteam.WnAuthResult
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

/**
 * Forwards the auth result into the waiting continuation while it is still active.
 */
internal class AuthResultCallback(
    private val cont: CancellableContinuation<WnAuthResult>,
) : WnAuthCallback {
    override fun onAuthResult(r: WnAuthResult) {
        // The isActive check drops a result arriving after cancellation or an earlier resume,
        // since a second resume would throw.
        if (cont.isActive) cont.resume(r)
    }
}
