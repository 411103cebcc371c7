/*
 * Asks the downloading-app DAO to delete this app id's record; nothing happens when the service
 * instance or DAO is null.
 */
package com.caltania.cmod.feature.stores.steam.service

private suspend fun deleteDownloadingAppInfoRecord(appId: Int) {
    SteamService.instance?.downloadingAppInfoDao?.deleteApp(appId)
}
