package com.caltania.cmod.app.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import com.caltania.cmod.R
import com.caltania.cmod.app.service.download.DownloadCoordinator
import com.caltania.cmod.feature.stores.steam.service.ResumeAllLambda
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Foreground service that keeps the process alive while the download queue runs, and the entry
 * point of the Downloads tab's buttons. A download is named by its store and game id, as
 * "STEAM_570" or "GOG_1207658924".
 */
class DownloadService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val manager = getSystemService(NotificationManager::class.java)!!
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, getString(R.string.common_ui_downloads), NotificationManager.IMPORTANCE_LOW),
        )
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle(getString(R.string.downloads_queue_phase_downloading))
            .setOngoing(true)
            .build()
        ServiceCompat.startForeground(this, NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        return START_NOT_STICKY
    }

    companion object {
        private const val CHANNEL_ID = "downloads"
        private const val NOTIFICATION_ID = 0x0d0a

        /** The application context, set at start; stores fall back to it when their service is gone. */
        var appContext: Context? = null

        private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

        /** Runs the service while any download is active and stops it after. */
        fun sync(active: Boolean) {
            val context = appContext ?: return
            val intent = Intent(context, DownloadService::class.java)
            if (active) context.startForegroundService(intent) else context.stopService(intent)
        }

        fun pauseDownload(id: String) = onQueue(id) { store, gameId -> DownloadCoordinator.pause(store, gameId) }

        fun resumeDownload(id: String) = onQueue(id) { store, gameId -> DownloadCoordinator.resume(store, gameId) }

        fun cancelDownload(id: String) = onQueue(id) { store, gameId -> DownloadCoordinator.cancel(store, gameId) }

        fun pauseAll() {
            scope.launch { DownloadCoordinator.pauseAll() }
        }

        fun resumeAll() {
            scope.launch { ResumeAllLambda().resumeAll() }
        }

        fun cancelAll() {
            scope.launch { DownloadCoordinator.cancelAll() }
        }

        fun clearCompletedDownloads() {
            scope.launch { DownloadCoordinator.clear() }
        }

        private fun onQueue(id: String, action: suspend (String, String) -> Unit) {
            val store = id.substringBefore('_')
            val gameId = id.substringAfter('_')
            scope.launch { action(store, gameId) }
        }
    }
}
