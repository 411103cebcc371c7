package com.caltania.cmod.app.shell

import com.caltania.cmod.feature.stores.gog.data.GOGDlcInfo
import com.caltania.cmod.feature.stores.gog.service.GOGManifestSizes

/**
 * DLC list, per-DLC manifest sizes and base-game manifest sizes loaded for
 * the GOG install dialog.
 */
internal data class GogInstallLoadData(
    val dlcs: List<GOGDlcInfo>,
    val dlcSizes: Map<Int, GOGManifestSizes>,
    val baseManifestSizes: GOGManifestSizes,
)
