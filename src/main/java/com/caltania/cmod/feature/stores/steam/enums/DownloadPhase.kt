package com.caltania.cmod.feature.stores.steam.enums

/**
 * Where a download job stands. PAUSED, COMPLETE, CANCELLED and FAILED are final for a run; a
 * paused or failed job can be resumed through the download queue.
 */
enum class DownloadPhase {
    QUEUED,
    PREPARING,
    DOWNLOADING,
    VERIFYING,
    PATCHING,
    UNPACKING,
    APPLYING_DATA,
    FINALIZING,
    PAUSED,
    COMPLETE,
    CANCELLED,
    FAILED,
}
