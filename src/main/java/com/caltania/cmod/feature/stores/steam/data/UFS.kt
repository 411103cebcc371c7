package com.caltania.cmod.feature.stores.steam.data

/**
 * An app's Steam Cloud settings: byte [quota] and [maxNumFiles] (0 means no limit), and the save
 * file patterns it declares. Stored in steam_app's ufs column through AppConverter.
 */
data class UFS(
    val quota: Long = 0L,
    val maxNumFiles: Int = 0,
    val saveFilePatterns: List<String> = emptyList(),
)
