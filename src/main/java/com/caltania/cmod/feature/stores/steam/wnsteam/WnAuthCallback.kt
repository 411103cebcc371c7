package com.caltania.cmod.feature.stores.steam.wnsteam

/** Receives the end of a sign-in. */
fun interface WnAuthCallback {
    fun onAuthResult(r: WnAuthResult)
}
