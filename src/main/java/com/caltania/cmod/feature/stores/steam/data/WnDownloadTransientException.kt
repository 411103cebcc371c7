package com.caltania.cmod.feature.stores.steam.data

/** A depot transfer that failed in a way a retry may mend. */
class WnDownloadTransientException(message: String) : Exception(message)
