package com.caltania.cmod.feature.stores.steam.service

/**
 * Runs [SteamService.prepareLibSteamClientForLaunch] for an app, blocking the
 * calling thread until it completes.
 */
internal class PrepareLibSteamClientForLaunchBlocking(private val appId: Int) {
    fun run() {
        // Holds the calling thread until launch preparation finishes, however long the checks
        // take.
        kotlinx.coroutines.runBlocking {
            SteamService.prepareLibSteamClientForLaunch(appId)
        }
    }
}
