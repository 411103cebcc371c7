package com.caltania.cmod.feature.stores.steam.data

/** A Steam download that ended without every depot written. */
class DownloadFailedException(message: String) : Exception(message)
