/*
 * Runs the same launchGame call as LaunchGogGameIntent, deferred behind a Runnable with its own
 * stored activity, context and intent.
 */
package com.caltania.cmod.app.shell

import android.content.Context
import android.content.Intent

internal class LaunchGogGameIntentRetry(
    private val activity: UnifiedActivity,
    private val context: Context,
    private val intent: Intent,
) : Runnable {
    override fun run() {
        activity.launchGame(context, intent)
    }
}
