package com.caltania.cmod.feature.stores.steam.service

import com.caltania.cmod.feature.stores.steam.wnsteam.WnSteamSession

/** Friend persona snapshot from the session. */
fun pushFriendPersonaNames(session: WnSteamSession): String = session.friendPersonas
