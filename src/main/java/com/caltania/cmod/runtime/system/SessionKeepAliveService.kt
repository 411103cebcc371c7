package com.caltania.cmod.runtime.system

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.caltania.cmod.R

/**
 * A foreground service that keeps the app's process alive while long work runs in the background:
 * each download or install holds it under its own tag, and it stops when the last tag is released.
 */
class SessionKeepAliveService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A service started for the foreground must enter it even when it is about to stop.
        ServiceCompat.startForeground(
            this,
            NOTIFICATION_ID,
            buildNotification(),
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC else 0,
        )
        // A start that arrives after the last tag was released stops the service at once.
        if (synchronized(downloadTags) { downloadTags.isEmpty() }) stopSelf()
        return START_NOT_STICKY
    }

    private fun buildNotification(): Notification {
        val title = getString(R.string.common_ui_downloads)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(CHANNEL_ID, title, NotificationManager.IMPORTANCE_LOW)
            getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
        }
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle(title)
            .setOngoing(true)
            .build()
    }

    companion object {
        private const val CHANNEL_ID = "session_keep_alive"
        private const val NOTIFICATION_ID = 0x5e55

        /** Tags of the downloads and installs that hold the service. */
        private val downloadTags = HashSet<String>()

        /** Holds the service for the work named [tag], starting it if nothing held it yet. */
        fun startDownload(context: Context, tag: String) {
            val first = synchronized(downloadTags) { downloadTags.add(tag) && downloadTags.size == 1 }
            if (first) {
                ContextCompat.startForegroundService(context, Intent(context, SessionKeepAliveService::class.java))
            }
        }

        /** Releases the hold of [tag]; the service stops once no work holds it. */
        fun stopDownload(context: Context, tag: String) {
            val last = synchronized(downloadTags) { downloadTags.remove(tag) && downloadTags.isEmpty() }
            if (last) {
                context.stopService(Intent(context, SessionKeepAliveService::class.java))
            }
        }
    }
}
