/*
 * Defers a call to UnifiedActivity.launchGame with a stored context and intent until the Runnable
 * is executed.
 */
package com.caltania.cmod.app.shell

import android.content.Context
import android.content.Intent

internal class LaunchGogGameIntent(
    private val activity: UnifiedActivity,
    private val context: Context,
    private val intent: Intent,
) : Runnable {
    override fun run() {
        activity.launchGame(context, intent)
    }
}
