package com.caltania.cmod.app

import android.app.Application
import android.content.Context
import com.caltania.cmod.app.db.PluviaDatabase
import com.caltania.cmod.app.service.DownloadService
import com.caltania.cmod.app.service.NetworkMonitor
import com.caltania.cmod.app.service.download.DownloadCoordinator
import com.caltania.cmod.feature.stores.steam.events.EventDispatcher
import com.caltania.cmod.feature.stores.steam.utils.PrefManager

/**
 * The Application: sets up preferences, connectivity, the database and the download queue before
 * any screen starts.
 */
class PluviaApp : Application() {
    override fun onCreate() {
        super.onCreate()
        instance = this
        PrefManager.init(this)
        NetworkMonitor.init(this)
        DownloadService.appContext = this
        DownloadCoordinator.init(PluviaDatabase.getInstance(this).downloadRecordDao())
    }

    companion object {
        /** The app-wide event bus. */
        val events = EventDispatcher()

        private var instance: PluviaApp? = null

        /** Null before the Application is created. */
        fun getInstance(): Context? = instance
    }
}
