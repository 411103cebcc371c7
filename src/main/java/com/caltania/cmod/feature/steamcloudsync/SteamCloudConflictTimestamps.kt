/*
 * Carries the already-formatted local and cloud timestamp labels shown in the conflict dialog.
 */
package com.caltania.cmod.feature.steamcloudsync

data class SteamCloudConflictTimestamps(
    val localTimestampLabel: String,
    val cloudTimestampLabel: String,
)
