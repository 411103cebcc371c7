package com.caltania.cmod.feature.stores.steam.service

import com.caltania.cmod.feature.stores.steam.wnsteam.WnSteamSession

/** Current friend-persona JSON snapshot. */
fun refreshFriendsJson(session: WnSteamSession): String = session.friendPersonas
