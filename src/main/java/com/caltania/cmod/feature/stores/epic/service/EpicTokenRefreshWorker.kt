package com.caltania.cmod.feature.stores.epic.service

import android.content.Context
import androidx.work.Configuration
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

/** Refreshes the Epic access token in the background, so a session outlives the token's two hours. */
class EpicTokenRefreshWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        if (!EpicAuthManager.hasStoredCredentials(applicationContext)) return Result.success()
        return if (EpicAuthManager.refreshAccessToken(applicationContext).isSuccess) Result.success() else Result.retry()
    }

    companion object {
        const val WORK_NAME = "epic_token_refresh"

        fun schedule(context: Context) {
            // The manifest carries no WorkManager initializer (library manifests are not merged in), so it starts here.
            if (!WorkManager.isInitialized()) WorkManager.initialize(context.applicationContext, Configuration.Builder().build())
            val request = PeriodicWorkRequestBuilder<EpicTokenRefreshWorker>(1, TimeUnit.HOURS)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build()
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, request)
        }
    }
}
