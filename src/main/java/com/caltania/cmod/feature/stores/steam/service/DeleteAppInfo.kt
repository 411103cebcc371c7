package com.caltania.cmod.feature.stores.steam.service

/**
 * Deletes the stored Steam AppInfo rows for [appId].
 * Does nothing when the service instance or its DAO is unavailable.
 *
 * @param appId The Steam app whose AppInfo rows should be deleted.
 */
internal suspend fun deleteAppInfo(appId: Int) {
    // A null instance or DAO makes the whole call a silent no-op.
    SteamService.getInstance()?.appInfoDao?.deleteApp(appId)
}
