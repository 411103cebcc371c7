package com.caltania.cmod.feature.stores.gog.service

import com.caltania.cmod.feature.stores.gog.api.V1DepotFile

/** Internal type: depot file paired with the product ID it belongs to. */
data class FileWithProduct(val file: V1DepotFile, val productId: String)
