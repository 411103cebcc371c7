/*
 * Gathers the selectable DLCs of a Steam app, the DLC-only sizes of each, the installed DLC ids,
 * the base sizes and the installed flag.
 */
package com.caltania.cmod.app.shell

import com.caltania.cmod.feature.stores.steam.data.SteamApp
import com.caltania.cmod.feature.stores.steam.service.SteamService

internal suspend fun loadSteamInstallData(app: SteamApp): SteamInstallLoadData {
    val selectableDlcApps = SteamService.getSelectableDlcAppsOf(app.id)
    return SteamInstallLoadData(
        dlcApps = selectableDlcApps,
        dlcSizes =
            selectableDlcApps.associate { dlc ->
                dlc.id to SteamService.getDlcOnlyManifestSizes(app.id, dlc.id)
            },
        installedDlcIds = SteamService.getInstalledDlcDepotsOf(app.id).orEmpty().toSet(),
        baseManifestSizes = SteamService.getInstallableSelectedManifestSizes(app.id),
        installed = SteamService.isAppInstalled(app.id),
    )
}
