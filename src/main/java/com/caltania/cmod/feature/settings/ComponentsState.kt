/*
 * Groups everything in one immutable value with defaults: the chosen content type, installed and
 * available ComponentItem lists, optional download progress and conflict, and three Boolean flags.
 */
package com.caltania.cmod.feature.settings

import com.caltania.cmod.runtime.content.ContentProfile

data class ComponentsState(
    val currentType: ContentProfile.ContentType = ContentProfile.ContentType.CONTENT_TYPE_WINE,
    val installed: List<ComponentItem> = emptyList(),
    val available: List<ComponentItem> = emptyList(),
    val downloadProgress: ComponentsDownloadProgress? = null,
    val conflict: ComponentsConflict? = null,
    val autoCreateContainer: Boolean = true,
    val isRefreshing: Boolean = false,
    val loadFailed: Boolean = false,
)
