/*
 * Carries a GOG update-check result: build ids, latest version name, download size and
 * changed-file count.
 */
package com.caltania.cmod.feature.stores.gog.service

/**
 * Defaults describe no update, with null ids and zero size and count.
 */
data class GOGUpdateInfo(
    val hasUpdate: Boolean = false,
    val currentBuildId: String? = null,
    val latestBuildId: String? = null,
    val latestVersionName: String? = null,
    val downloadSize: Long = 0,
    val changedFileCount: Int = 0,
    val message: String? = null,
)
