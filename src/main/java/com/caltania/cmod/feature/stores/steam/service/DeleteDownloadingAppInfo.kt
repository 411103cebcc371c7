/*
 * Asks the downloading-app DAO to delete the record for this app id; safe calls skip it when no
 * service or DAO exists.
 */
package com.caltania.cmod.feature.stores.steam.service

private suspend fun deleteDownloadingAppInfo(appId: Int) {
    SteamService.instance?.downloadingAppInfoDao?.deleteApp(appId)
}
