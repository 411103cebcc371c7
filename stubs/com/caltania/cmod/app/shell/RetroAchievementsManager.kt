/*
 * STAND-IN for the RetroAchievements client, an outside service that cannot run here. It keeps
 * which callers asked for it to run (by tag) and reports each request as handled at once.
 */
package com.caltania.cmod.app.shell

import android.content.Context

object RetroAchievementsManager {
    private val running = mutableSetOf<String>()

    /** Marks the client as running for [tag] and calls [onReady]. */
    fun ensureRunning(context: Context, tag: String, onReady: () -> Unit) {
        synchronized(running) { running += tag }
        onReady()
    }

    fun isRunningFor(tag: String): Boolean = synchronized(running) { tag in running }
}
