/*
 * Deletes the saved download row for one app id, returning silently when no service instance or
 * DAO exists.
 */
package com.caltania.cmod.feature.stores.steam.service

suspend fun clearFailedResumeState(appId: Int) {
        val service = SteamService.instance ?: return
        val dao = service.downloadingAppInfoDao ?: return
        dao.deleteApp(appId)
    }
