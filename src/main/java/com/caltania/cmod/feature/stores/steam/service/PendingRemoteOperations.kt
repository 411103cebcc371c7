/*
 * Sends a launch intent for one app and client through the session on the IO dispatcher, and
 * returns the list of integers the session gives back.
 */
package com.caltania.cmod.feature.stores.steam.service

import com.caltania.cmod.feature.stores.steam.enums.EOSType
import com.caltania.cmod.feature.stores.steam.utils.SteamUtils
import com.caltania.cmod.feature.stores.steam.wnsteam.WnSteamSession
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class PendingRemoteOperations(
    private val appId: Int,
    private val clientId: Long,
    private val steamInstance: SteamService,
    private val ignorePendingOperations: Boolean,
) {
    suspend operator fun invoke(session: WnSteamSession): List<Int> =
        withContext(Dispatchers.IO) {
            // The machine name is taken from the service instance, the ignore flag fixed at
            // construction is passed through unchanged, and the OS type is always the
            // AndroidUnknown code.
            session.signalAppLaunchIntent(
                appId,
                clientId,
                SteamUtils.getMachineName(steamInstance),
                ignorePendingOperations,
                EOSType.AndroidUnknown.code(),
            )
        }
}
