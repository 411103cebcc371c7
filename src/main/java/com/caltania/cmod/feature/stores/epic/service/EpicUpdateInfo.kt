/*
 * Holds the result of an update check; the defaults mean no update, zero size and counts.
 */
package com.caltania.cmod.feature.stores.epic.service

data class EpicUpdateInfo(
    val hasUpdate: Boolean = false,
    val downloadSize: Long = 0,
    val changedFileCount: Int = 0,
    val removedFileCount: Int = 0,
    val message: String? = null,
)
