/*
 * STAND-IN for the RetroAchievements client, an outside service that cannot run here. It reports
 * each request to run as handled at once.
 */
package com.caltania.cmod.app.shell

import android.content.Context

object RetroAchievementsManager {
    /** Starts the client for [tag] and calls [onReady]. */
    fun ensureRunning(context: Context, tag: String, onReady: () -> Unit) {
        onReady()
    }
}
