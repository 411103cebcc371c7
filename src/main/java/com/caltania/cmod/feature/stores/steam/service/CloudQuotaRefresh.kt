/*
 * Wraps SteamService's cloud quota refresh for the lib Steam client as one suspendable step.
 */
package com.caltania.cmod.feature.stores.steam.service

internal class CloudQuotaRefresh {
    suspend fun run() {
        SteamService.refreshCloudQuotaForLibSteamClient()
    }
}
