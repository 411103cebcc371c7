/*
 * Carries preformatted local and cloud timestamp text into the conflict dialog.
 */
package com.caltania.cmod.feature.sync

data class GogCloudConflictTimestamps(
    val localTimestampLabel: String,
    val cloudTimestampLabel: String,
)
