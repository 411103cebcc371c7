/*
 * Holds the display labels for the local and cloud timestamps.
 */
package com.caltania.cmod.feature.sync

data class EpicCloudConflictTimestamps(
    val localTimestampLabel: String,
    val cloudTimestampLabel: String,
)
