/*
 * Returns the Steam ID that the given session reports, as a Long.
 */
package com.caltania.cmod.feature.stores.steam.service

import com.caltania.cmod.feature.stores.steam.wnsteam.WnSteamSession

internal fun requestUserPersonaSelfSid(
    session: WnSteamSession,
): Long = session.steamId()
