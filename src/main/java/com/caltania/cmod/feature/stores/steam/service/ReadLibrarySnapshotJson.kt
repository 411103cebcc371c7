/*
 * Exposes the session's librarySnapshotJson property as a suspend reader.
 */
package com.caltania.cmod.feature.stores.steam.service

import com.caltania.cmod.feature.stores.steam.wnsteam.WnSteamSession

internal suspend fun WnSteamSession.readLibrarySnapshotJson(): String = librarySnapshotJson
