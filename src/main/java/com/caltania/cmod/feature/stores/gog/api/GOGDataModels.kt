package com.caltania.cmod.feature.stores.gog.api

/**
 * Map of language codes to their deprecated equivalents.
 */
private val GOG_LANGUAGE_DEPRECATED = mapOf(
    "en-US" to setOf("en"),
    "en-GB" to setOf("en"),
)
