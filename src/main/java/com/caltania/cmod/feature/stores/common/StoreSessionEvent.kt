package com.caltania.cmod.feature.stores.common

/**
 * Changes of a store's sign-in session that the app shows to the user.
 */
sealed interface StoreSessionEvent {
    /** The store refused the saved credentials; the user must sign in again. */
    data class SessionExpired(val store: Store) : StoreSessionEvent

    data class SessionRestored(val store: Store) : StoreSessionEvent

    data class SessionRefreshed(val store: Store) : StoreSessionEvent
}
