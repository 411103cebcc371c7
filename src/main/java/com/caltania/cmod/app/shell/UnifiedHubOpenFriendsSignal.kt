package com.caltania.cmod.app.shell

import android.content.Context
import androidx.compose.material3.DrawerState

/** Opens the friends drawer whenever the activity emits an open-friends signal. */
internal suspend fun unifiedHubOpenFriendsSignal(context: Context, rightDrawerState: DrawerState) {
    // Returns at once when the context is not a UnifiedActivity.
    val openFriendsSignal = (context as? UnifiedActivity)?.openFriendsSignal ?: return
    openFriendsSignal.collect { 
        // A failed open is logged and collection continues.
        try { 
            rightDrawerState.open() 
        } catch (t: Throwable) { 
            timber.log.Timber.w(t, "Failed to open friends drawer") 
        } 
    }
}
