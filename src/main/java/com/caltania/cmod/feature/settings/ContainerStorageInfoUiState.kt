/*
 * Storage figures for one Container: byte counts and percent start at zero and isLoading at true.
 */
package com.caltania.cmod.feature.settings

import com.caltania.cmod.runtime.container.Container

data class ContainerStorageInfoUiState(
    val container: Container,
    val driveCBytes: Long = 0L,
    val cacheBytes: Long = 0L,
    val totalBytes: Long = 0L,
    val usedPercent: Float = 0f,
    val isLoading: Boolean = true,
)
