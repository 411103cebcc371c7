package com.caltania.cmod.feature.stores.steam.service

import com.caltania.cmod.feature.stores.steam.data.EncryptedAppTicket
import com.caltania.cmod.feature.stores.steam.wnsteam.CaBundleExtractor
import com.caltania.cmod.feature.stores.steam.wnsteam.WnLibSteamClient
import com.caltania.cmod.feature.stores.steam.workshop.WorkshopModsGenerator
import java.util.zip.CRC32
import timber.log.Timber

// The launch checks of PrepareLibSteamClientForLaunchChecks: each readies one part of the Steam
// client state for the app and tells whether it could.

/** Gets an encrypted app ticket, keeps it in the database and hands it to the client. */
internal suspend fun fetchEncryptedAppTicket(appId: Int): Boolean {
    val ticket = runCatching { SteamService.withWnSession { it.getEncryptedAppTicket(appId) } }
        .onFailure { Timber.w(it, "encrypted app ticket for $appId") }.getOrNull() ?: return false
    val crc = CRC32().apply { update(ticket) }.value.toInt()
    SteamService.instance?.encryptedAppTicketDao?.insert(
        EncryptedAppTicket(appId, 1, 1, crc, 0, 0, ticket, System.currentTimeMillis()),
    )
    WnLibSteamClient.setEncryptedAppTicket(appId, ticket)
    return true
}

internal suspend fun fetchOwnershipTicket(appId: Int): Boolean = SteamService.prefetchOwnershipTicketForLibSteamClient(appId)

internal suspend fun fetchCloudStatus(appId: Int): Boolean =
    pushCloudState(appId) && runCatching { CloudQuotaRefresh().run() }.isSuccess

internal suspend fun fetchDlcStatus(appId: Int): Boolean = pushDlcs(appId)

internal suspend fun fetchDepotsStatus(appId: Int): Boolean = pushDepots(appId)

/** Hands the client the game's installed Workshop items. */
internal suspend fun fetchWorkshopStatus(appId: Int): Boolean {
    val ctx = SteamService.instance ?: return false
    WnLibSteamClient.setWorkshopItems(appId, WorkshopModsGenerator.installedItemIds(ctx, appId))
    return true
}

/** Gets the app's inventory item definitions, when it has any, and hands them to the client. */
internal suspend fun fetchInventoryStatus(appId: Int): Boolean {
    val ctx = SteamService.instance ?: return false
    val archive = SteamService.withWnSession { s -> ItemDefArchiveLoader(appId, CaBundleExtractor.ensureBundle(ctx))(s) } ?: return false
    WnLibSteamClient.setItemDefArchive(appId, archive)
    return true
}
