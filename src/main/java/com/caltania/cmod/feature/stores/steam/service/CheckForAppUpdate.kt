/*
 * Decides whether an installed Steam app has depots on the given branch whose current manifest is
 * not on disk, and returns the result as a SteamUpdateInfo. It first checks the connection, login
 * and install state, then fetches and persists fresh app metadata. It selects depots from the
 * installed DLC ids and the container language, and compares each resolvable depot's manifest gid
 * with the recorded installed id or a cached manifest file. Every return goes through
 * logUpdateCheck, so each outcome is logged once.
 */
package com.caltania.cmod.feature.stores.steam.service

import com.caltania.cmod.feature.stores.steam.data.DepotInfo
import com.caltania.cmod.feature.stores.steam.data.ManifestInfo
import com.caltania.cmod.feature.stores.steam.utils.PrefManager
import java.io.File
import timber.log.Timber

suspend fun checkForAppUpdate(appId: Int, branch: String): SteamService.SteamUpdateInfo {
    Timber.i("Steam update check started: appId=$appId branch=$branch")
    if (!SteamService.isConnected || !SteamService.isLoggedIn) {
        return logUpdateCheck(SteamService.SteamUpdateInfo(message = "Steam is not connected"), appId, branch)
    }
    if (!SteamService.isAppInstalled(appId)) {
        return logUpdateCheck(SteamService.SteamUpdateInfo(message = "Game is not installed"), appId, branch)
    }

    val remoteSteamApp = SteamService.fetchLatestSteamAppInfo(appId)
        ?: return logUpdateCheck(SteamService.SteamUpdateInfo(message = "Could not fetch Steam metadata"), appId, branch)
    SteamService.persistLatestSteamAppInfo(appId, remoteSteamApp)

    val installDir = SteamService.getAppDirPath(appId)

    val resolvedBranch = branch
    val downloadableDepots = SteamService.getSelectedDownloadDepots(
        appId,
        SteamService.resolveInstalledDlcIdsForUpdateOrVerify(appId),
        PrefManager.containerLanguage,
        resolvedBranch,
    )
    // An empty selection returns an explanatory message instead of hasUpdate=false.
    if (downloadableDepots.isEmpty()) {
        return logUpdateCheck(SteamService.SteamUpdateInfo(message = "No installed depots to update"), appId, branch)
    }

    val installedManifestRecords = SteamService.readInstalledDepotManifestIds(installDir)
    // list() returns null when the folder is absent, which yields an empty set, so the cache
    // fallback then matches nothing.
    val cachedManifestFiles = HashSet(
        File(installDir, ".DepotDownloader").list()?.toSet() ?: emptySet<String>()
    )

    // Resolve every installed depot's manifest to detect updates. Depots without a
    // resolvable manifest are skipped.
    val resolvable: Map<Int, Pair<DepotInfo, ManifestInfo>> =
        downloadableDepots.mapNotNull { (depotId, depot) ->
            SteamService.resolveDepotManifestInfo(depot, resolvedBranch)?.let { depotId to (depot to it) }
        }.toMap()

    // Fall back to manifest-cache presence when no installed manifest id is recorded.
    val depotsNeedingUpdate = LinkedHashMap<Int, Pair<DepotInfo, ManifestInfo>>()
    for ((depotId, depotInfo) in resolvable) {
        val (_, manifest) = depotInfo
        // A recorded id takes precedence over the cache. For example, depot 100 recorded with a
        // gid other than the current one needs an update even if a matching cache file exists.
        // With no record, gid 555 counts as installed only if "100_555.manifest" is cached.
        val hasInstalledManifest = installedManifestRecords[depotId]?.let { it == manifest.gid } ?: cachedManifestFiles.contains(
            "${depotId}_${manifest.gid}.manifest",
        )
        if (hasInstalledManifest) continue
        depotsNeedingUpdate[depotId] = depotInfo
    }

    // This also covers the case where no depot had a resolvable manifest.
    if (depotsNeedingUpdate.isEmpty()) {
        return logUpdateCheck(SteamService.SteamUpdateInfo(hasUpdate = false), appId, branch)
    }

    // Adds up manifestDownloadBytes for each outdated depot and clamps the total so it is never
    // negative.
    val downloadSize = depotsNeedingUpdate.values.sumOf { (_, manifest) ->
        SteamService.manifestDownloadBytes(manifest)
    }.coerceAtLeast(0L)
    return logUpdateCheck(
        SteamService.SteamUpdateInfo(
            hasUpdate = true,
            downloadSize = downloadSize,
            depotIds = depotsNeedingUpdate.keys.sorted(),
        ),
        appId,
        branch,
    )
}

/**
 * Returns info unchanged, so callers can wrap any return expression in it.
 */
private fun logUpdateCheck(
    info: SteamService.SteamUpdateInfo,
    appId: Int,
    branch: String,
): SteamService.SteamUpdateInfo {
    Timber.i(
        "Steam update check result: appId=$appId branch=$branch hasUpdate=${info.hasUpdate} " +
            "downloadSize=${info.downloadSize} depotIds=${info.depotIds} message=${info.message}",
    )
    return info
}
