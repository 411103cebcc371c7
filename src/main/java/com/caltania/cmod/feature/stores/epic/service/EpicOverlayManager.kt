package com.caltania.cmod.feature.stores.epic.service

import javax.inject.Inject

/** Holds the Epic managers for the overlay; the app builds it with the service's other managers. */
class EpicOverlayManager @Inject constructor(
    private val epicManager: EpicManager,
    private val epicDownloadManager: EpicDownloadManager,
)
