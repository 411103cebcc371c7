/*
 * Syncs packages from a PICS JSON array: stores each package's app and depot ids, links those apps
 * to it, adds placeholder rows for unknown apps and queues the ids.
 */
package com.caltania.cmod.feature.stores.steam.service

import com.caltania.cmod.feature.stores.steam.data.SteamApp
import org.json.JSONArray

internal suspend fun processPackages(
    arr: JSONArray,
    service: SteamService,
    queue: MutableList<Int>,
) {
    for (i in 0 until arr.length()) {
        val pkg = arr.getJSONObject(i)
        // A missing packageid yields 0 through optInt.
        val pkgId = pkg.optInt("packageid")
        val appIds = pkg.optJSONArray("appids").toIntList()
        service.licenseDao.updateApps(pkgId, appIds)
        service.licenseDao.updateDepots(pkgId, pkg.optJSONArray("depotids").toIntList())

        if (appIds.isNotEmpty()) {
            // Read before the package update so that only absent apps become placeholders.
            val existing = service.appDao.findExistingIds(appIds).toHashSet()
            service.appDao.setPackageIdForApps(appIds, pkgId)
            // Apps not yet in the database get a placeholder row tied to this package
            val fresh =
                appIds.filter { it !in existing }.map { id ->
                    SteamApp(id = id, packageId = pkgId)
                }
            if (fresh.isNotEmpty()) service.appDao.insertAll(fresh)
        }
        // The queue is a list, so an app listed in several packages appears repeatedly.
        queue += appIds
    }
}
