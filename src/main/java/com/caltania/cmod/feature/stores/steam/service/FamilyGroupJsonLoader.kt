/*
 * Reads one family group through the caller's Wn session, using the ID supplied at construction.
 */
package com.caltania.cmod.feature.stores.steam.service

import com.caltania.cmod.feature.stores.steam.wnsteam.WnSteamSession

internal class FamilyGroupJsonLoader(
    private val familyGroupId: Long,
) {
    fun load(session: WnSteamSession) = session.getFamilyGroup(familyGroupId)
}
