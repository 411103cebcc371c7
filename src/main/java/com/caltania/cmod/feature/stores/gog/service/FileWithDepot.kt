package com.caltania.cmod.feature.stores.gog.service

import com.caltania.cmod.feature.stores.gog.api.DepotFile

/**
 * Combined file info with depot product ID for CDN downloads
 */
data class FileWithDepot(
    val file: DepotFile,
    val depotProductId: String,
)
