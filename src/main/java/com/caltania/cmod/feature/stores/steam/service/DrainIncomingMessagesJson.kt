package com.caltania.cmod.feature.stores.steam.service

import com.caltania.cmod.feature.stores.steam.wnsteam.WnSteamSession

/**
 * Drains the pending incoming friend messages of the session.
 */
fun WnSteamSession.drainIncomingMessagesJson(): String =
    drainFriendMessages()
