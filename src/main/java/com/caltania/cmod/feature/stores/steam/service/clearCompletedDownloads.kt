/*
 * Clears the download coordinator's tracked downloads through one suspending call.
 */
package com.caltania.cmod.feature.stores.steam.service

import com.caltania.cmod.app.service.download.DownloadCoordinator

suspend fun clearCompletedDownloads() { DownloadCoordinator.clear() }
