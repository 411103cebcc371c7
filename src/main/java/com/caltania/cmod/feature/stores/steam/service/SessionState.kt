/*
 * Exposes the session's state() code as a suspend extension returning Int.
 */
package com.caltania.cmod.feature.stores.steam.service

import com.caltania.cmod.feature.stores.steam.wnsteam.WnSteamSession

suspend fun WnSteamSession.sessionState(): Int = state()
