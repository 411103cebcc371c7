package com.caltania.cmod.feature.stores.steam.utils

/** Reads the ids that store games' container ids are built from. */
object ContainerUtils {
    /** The numeric game id after the store prefix: "GOG_1207658924" gives 1207658924. */
    fun extractGameIdFromContainerId(containerId: String): Long = containerId.substringAfterLast('_').toLong()
}
