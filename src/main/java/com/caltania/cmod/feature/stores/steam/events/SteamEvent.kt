package com.caltania.cmod.feature.stores.steam.events

import com.caltania.cmod.feature.stores.steam.data.SteamFriend
import com.caltania.cmod.feature.stores.steam.enums.LoginResult

/**
 * Events of the Steam session.
 */
sealed interface SteamEvent<T> : Event<T> {
    /** A logon attempt for [accountName] finished with [result]; [message] says why it failed. */
    data class LogonEnded(
        val accountName: String,
        val result: LoginResult,
        val message: String,
    ) : SteamEvent<Unit>

    /** The user's own persona (name, state, avatar, game) was received. */
    data class PersonaStateReceived(val persona: SteamFriend) : SteamEvent<Unit>
}
