package com.caltania.cmod.feature.stores.steam.wnsteam

/** Progress and end of a depot download of the Steam client. */
interface WnDownloadListener {
    fun onProgress(depotId: Int, depotDone: Long, depotTotal: Long, depotsDone: Int, depotsTotal: Int, verifying: Boolean)

    fun onComplete(success: Boolean, error: String, bytesWritten: Long, depotsCompleted: Int, depotsSkipped: Int)
}
