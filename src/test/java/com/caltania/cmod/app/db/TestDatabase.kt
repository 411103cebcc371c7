package com.caltania.cmod.app.db

import androidx.test.core.app.ApplicationProvider
import com.caltania.cmod.app.service.download.DownloadCoordinator

/**
 * PluviaDatabase's singleton outlives Robolectric's Application of each test: this opens a new,
 * empty database in the current test's folder and points the download queue at it, as the app's
 * start does.
 */
object TestDatabase {
    fun reset(): PluviaDatabase {
        val field = PluviaDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }
        (field.get(null) as PluviaDatabase?)?.close()
        field.set(null, null)
        return PluviaDatabase.getInstance(ApplicationProvider.getApplicationContext()).also {
            DownloadCoordinator.init(it.downloadRecordDao())
        }
    }
}
