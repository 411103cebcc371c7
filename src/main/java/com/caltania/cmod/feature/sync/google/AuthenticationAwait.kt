/*
 * Waits up to ten seconds on a Play Games authentication task, returning its result or, on
 * timeout, logging and returning null.
 */
package com.caltania.cmod.feature.sync.google

import com.google.android.gms.games.AuthenticationResult
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import timber.log.Timber

internal fun awaitAuthentication(
    task: Task<AuthenticationResult>
): AuthenticationResult? {
    return try {
        Tasks.await(task, 10, TimeUnit.SECONDS)
    } catch (e: TimeoutException) {
        Timber.tag("GameSaveBackup")
            .e("Timeout waiting for Google authentication state")
        // Only a timeout becomes null; a failed task or an interrupt still throws to the caller.
        null
    }
}
