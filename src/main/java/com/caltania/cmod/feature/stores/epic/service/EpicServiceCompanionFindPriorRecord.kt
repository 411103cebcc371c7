/*
 * Looks up any existing download record for an Epic game, keyed by "EPIC" and the app id as text.
 */
package com.caltania.cmod.feature.stores.epic.service

import com.caltania.cmod.app.db.download.DownloadRecord
import com.caltania.cmod.app.service.download.DownloadCoordinator

suspend fun findPriorRecord(appId: Int): DownloadRecord? = DownloadCoordinator.findRecord("EPIC", appId.toString())
