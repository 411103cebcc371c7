/*
 * Declares suspending operations to insert, look up by app id, and delete one or all
 * DownloadingAppInfo records.
 */
package com.caltania.cmod.feature.stores.steam.db.dao

import com.caltania.cmod.feature.stores.steam.data.DownloadingAppInfo

interface DownloadingAppInfoDao {

    suspend fun insert(appInfo: DownloadingAppInfo)

    suspend fun getDownloadingApp(appId: Int): DownloadingAppInfo?

    suspend fun deleteApp(appId: Int)

    suspend fun deleteAll()
}
