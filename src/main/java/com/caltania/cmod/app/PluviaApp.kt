package com.caltania.cmod.app

import android.app.Application
import android.content.Context
import com.caltania.cmod.app.service.NetworkMonitor
import com.caltania.cmod.feature.stores.steam.events.EventDispatcher
import com.caltania.cmod.feature.stores.steam.utils.PrefManager

/**
 * The Application: sets up preferences, the event bus and connectivity before any screen starts.
 */
class PluviaApp : Application() {
    override fun onCreate() {
        super.onCreate()
        instance = this
        PrefManager.init(this)
        NetworkMonitor.init(this)
    }

    companion object {
        /** The app-wide event bus. */
        val events = EventDispatcher()

        private var instance: PluviaApp? = null

        /** Null before the Application is created. */
        fun getInstance(): Context? = instance
    }
}
