/*
 * Suspends collecting store session events and shows a long toast naming the store when a session
 * expires. Restored and refreshed events are ignored.
 */
package com.caltania.cmod.app.shell

import android.widget.Toast
import com.caltania.cmod.feature.stores.common.Store
import com.caltania.cmod.feature.stores.common.StoreSessionEvent
import com.caltania.cmod.feature.stores.common.StoreSessionEventBus
import com.caltania.cmod.shared.ui.toast.WinToast

suspend fun UnifiedActivity.collectStoreSessionEvents() {
    // The when over Store has no else branch, so adding a store breaks compilation until a label
    // is given.
    val storeLabel = { store: Store ->
        when (store) {
            Store.STEAM -> "Steam"
            Store.GOG -> "GOG"
            Store.EPIC -> "Epic"
        }
    }
    // Collection keeps the caller suspended for as long as it lasts.
    StoreSessionEventBus.events.collect { event ->
        when (event) {
            is StoreSessionEvent.SessionExpired ->
                WinToast.show(
                    this@collectStoreSessionEvents,
                    "${storeLabel(event.store)} session expired — please sign in again",
                    Toast.LENGTH_LONG,
                )
            is StoreSessionEvent.SessionRestored,
            is StoreSessionEvent.SessionRefreshed,
            -> Unit
        }
    }
}
