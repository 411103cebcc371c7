/*
 * Groups the DLC and manifest size data loaded for a Steam install into one immutable value, with
 * DLC sizes keyed by integer id.
 */
package com.caltania.cmod.app.shell

import com.caltania.cmod.feature.stores.steam.data.SteamApp
import com.caltania.cmod.feature.stores.steam.service.SteamService

data class SteamInstallLoadData(
    val dlcApps: List<SteamApp>,
    val dlcSizes: Map<Int, SteamService.ManifestSizes>,
    val installedDlcIds: Set<Int>,
    val baseManifestSizes: SteamService.ManifestSizes,
    val installed: Boolean,
)
