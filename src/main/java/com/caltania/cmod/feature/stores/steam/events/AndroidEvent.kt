package com.caltania.cmod.feature.stores.steam.events

/**
 * App-wide events raised by the shell, the stores and the runtime.
 */
sealed interface AndroidEvent<T> : Event<T> {
    /** A game's artwork files changed on disk; library views reload them. */
    data object LibraryArtworkChanged : AndroidEvent<Unit>

    /** The game [appId] was installed, uninstalled or removed from the library. */
    data class LibraryInstallStatusChanged(val appId: Int) : AndroidEvent<Unit>

    /** A download of [appId] started ([isDownloading] true) or stopped. */
    data class DownloadStatusChanged(val appId: Int, val isDownloading: Boolean) : AndroidEvent<Unit>

    /** The running game session ended. */
    data object EndProcess : AndroidEvent<Unit>
}
