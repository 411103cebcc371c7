/*
 * Runs GOG installs, updates and verifies for the app's download queue, and gives the rest of the
 * app the store's operations through a companion that reaches the running instance. onCreate
 * builds one parser and one API client, builds the four managers on them, injects the managers
 * into the lateinit fields, publishes the instance and registers the dispatcher under "GOG". The
 * queue drives jobs through that dispatcher, which finds each job in downloads by the record's
 * storeGameId. Companion calls ask the queue for a decision and call startJob only when it answers
 * Start. Every companion call that needs the service returns null, false, an empty value or a
 * failure when no instance is running.
 */
package com.caltania.cmod.feature.stores.gog.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import com.caltania.cmod.app.PluviaApp
import com.caltania.cmod.app.db.PluviaDatabase
import com.caltania.cmod.app.db.download.DownloadRecord
import com.caltania.cmod.app.service.download.DownloadCoordinator
import com.caltania.cmod.feature.stores.common.StoreInstallPathSafety
import com.caltania.cmod.feature.stores.gog.api.GOGApiClient_Factory
import com.caltania.cmod.feature.stores.gog.api.GOGManifestParser_Factory
import com.caltania.cmod.feature.stores.gog.data.GOGDlcInfo
import com.caltania.cmod.feature.stores.gog.data.LibraryItem
import com.caltania.cmod.feature.stores.steam.data.DownloadInfo
import com.caltania.cmod.feature.stores.steam.enums.DownloadPhase
import com.caltania.cmod.feature.stores.steam.enums.Marker
import com.caltania.cmod.feature.stores.steam.events.AndroidEvent
import com.caltania.cmod.feature.stores.steam.utils.ContainerUtils
import com.caltania.cmod.feature.stores.steam.utils.MarkerUtils
import com.caltania.cmod.feature.stores.steam.utils.PrefManager
import com.caltania.cmod.feature.sync.google.GameSaveBackupManager
import java.io.File
import java.io.OutputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import timber.log.Timber

/**
 * The GOG store's service: owns its managers, runs its downloads, updates and verifies as the
 * download queue's "GOG" dispatcher, and answers the app's GOG calls through its companion.
 */
class GOGService : Service() {
    /**
     * Reading any of these before onCreate has injected them throws
     * UninitializedPropertyAccessException.
     */
    lateinit var gogManager: GOGManager
    lateinit var gogDownloadManager: GOGDownloadManager
    lateinit var gogVerifyManager: GOGVerifyManager
    lateinit var gogUpdateManager: GOGUpdateManager

    /**
     * The SupervisorJob keeps one failed job from cancelling the others. onDestroy cancels the
     * whole scope, which ends every running job and every coroutine the companion launched in it.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** The running (or last) job of each game. */
    internal val downloads = ConcurrentHashMap<String, DownloadInfo>()

    /**
     * The listener is registered in onCreate and removed in onDestroy, so it stops the service
     * only while it is alive.
     */
    private val endProcessListener = GOGServiceEndProcessListener { stopSelf() }

    /**
     * The dispatcher keys everything on record.storeGameId, the same key that startJob uses to
     * store each job in downloads.
     */
    private val dispatcher = object : DownloadCoordinator.Dispatcher {
        override fun startQueued(record: DownloadRecord) {
            startJob(record)
        }

        // This reads true only while the job's coroutine runs. A finished, cancelled or
        // never-started game reads false.
        override fun isTransferActive(record: DownloadRecord): Boolean =
            downloads[record.storeGameId]?.downloadJob?.isActive == true

        // When this ends the run with a CancellationException, runDownload shows PAUSED, because
        // the cancelling flag is still unset.
        override fun pauseRunning(record: DownloadRecord) {
            downloads[record.storeGameId]?.cancel("Paused")
        }

        override fun cancelRunning(record: DownloadRecord) {
            // The flag is set before the cancel, so the run's cancellation branch does not show
            // PAUSED. The cleanup runs in a fresh coroutine on the scope, and it still gets a null
            // info when the game never started.
            val info = downloads[record.storeGameId]
            info?.cancelling = true
            info?.cancel("Cancelled")
            scope.launch { cancelRunningDownload(info, record, record.storeGameId, this@GOGService) }
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * All four managers share this one parser and this one API client.
     */
    override fun onCreate() {
        super.onCreate()
        val parser = GOGManifestParser_Factory.newInstance()
        val apiClient = GOGApiClient_Factory.newInstance(applicationContext, parser)
        val manager = GOGManager_Factory.newInstance(PluviaDatabase.getInstance(this).gogGameDao(), applicationContext, apiClient, parser)
        val downloadManager = GOGDownloadManager_Factory.newInstance(apiClient, parser, manager, applicationContext)
        GOGService_MembersInjector.injectGogManager(this, manager)
        GOGService_MembersInjector.injectGogDownloadManager(this, downloadManager)
        GOGService_MembersInjector.injectGogVerifyManager(this, GOGVerifyManager_Factory.newInstance(downloadManager, manager, applicationContext))
        GOGService_MembersInjector.injectGogUpdateManager(
            this,
            GOGUpdateManager_Factory.newInstance(downloadManager, manager, apiClient, parser, applicationContext),
        )
        // The instance is published and the dispatcher registered only after every lateinit field
        // holds a value, because the queue may call startQueued as soon as it is registered.
        instance = this
        PluviaApp.events.on(AndroidEvent.EndProcess::class, endProcessListener)
        DownloadCoordinator.registerDispatcher("GOG", dispatcher)
    }

    /** Each start syncs the library of the signed-in account. */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The library sync runs only for a signed-in account, and its failure is only logged. With
        // START_NOT_STICKY, the system does not recreate the service after it kills it.
        if (GOGAuthManager.isLoggedIn(this)) {
            scope.launch {
                gogManager.refreshLibrary().onFailure { Timber.tag("GOG").w(it, "Library sync failed") }
            }
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        PluviaApp.events.off(AndroidEvent.EndProcess::class, endProcessListener)
        // The instance is cleared only while it still points here, so a newer instance stays
        // published.
        if (instance === this) instance = null
        scope.cancel()
        super.onDestroy()
    }

    /** Starts the job of a record the queue admitted. */
    internal fun startJob(record: DownloadRecord): DownloadInfo {
        val gameId = record.storeGameId
        // The game id also serves as the numeric app id, and a non-numeric id becomes 0, as in the
        // events below.
        val info = DownloadInfo(1, gameId.toIntOrNull() ?: 0, CopyOnWriteArrayList())
        // Each progress update is forwarded to the queue under the same "GOG" and gameId key, so
        // the queue's record tracks bytes done and bytes expected.
        info.addProgressListener {
            DownloadCoordinator.updateProgress("GOG", gameId, info.bytesDownloaded, info.totalExpectedBytes)
        }
        // The entry is stored before the launch, so the dispatcher can pause or cancel the job
        // from the moment it exists. A new run replaces the game's previous entry.
        downloads[gameId] = info
        // Any task type other than VERIFY goes to runDownload, which tells UPDATE apart from an
        // install.
        info.downloadJob = scope.launch {
            if (record.taskType == "VERIFY") {
                info.updateStatus(DownloadPhase.VERIFYING)
                runGogVerify(gameId, this@GOGService, record.installPath, info)
            } else {
                runDownload(record, info)
            }
        }
        // This event fires right after the launch, not when the work begins. runDownload emits the
        // matching false event in its finally.
        PluviaApp.events.emit(AndroidEvent.DownloadStatusChanged(gameId.toIntOrNull() ?: 0, true))
        return info
    }

    /** Installs (task DOWNLOAD) or updates (task UPDATE) a game, then reports to the queue. */
    private suspend fun runDownload(record: DownloadRecord, info: DownloadInfo) {
        val gameId = record.storeGameId
        val installPath = record.installPath
        // An empty language on the record falls back to the container language preference.
        val language = record.language.ifEmpty { PrefManager.containerLanguage }
        // selectedDlcs is a comma-separated list, and the filter drops blank items. For example,
        // "12,,34" gives 12 and 34, and "" gives no DLCs.
        val dlcIds = record.selectedDlcs.split(',').filter { it.isNotBlank() }
        try {
            info.updateStatus(DownloadPhase.DOWNLOADING)
            // The complete marker is swapped for the in-progress marker before any file is
            // written. A run that fails or stops therefore leaves the folder marked in progress.
            File(installPath).mkdirs()
            MarkerUtils.removeMarker(installPath, Marker.DOWNLOAD_COMPLETE_MARKER)
            MarkerUtils.addMarker(installPath, Marker.DOWNLOAD_IN_PROGRESS_MARKER)
            // An update fetches only the changed files. An install passes onlyChanged = false and
            // fetches all files.
            if (record.taskType == "UPDATE") {
                gogUpdateManager.updateGame(gameId, File(installPath), info, language).getOrThrow()
            } else {
                gogDownloadManager.installFiles(gameId, File(installPath), language, dlcIds, info, onlyChanged = false).getOrThrow()
            }
            // The markers are swapped back only after the install or update returned success.
            MarkerUtils.removeMarker(installPath, Marker.DOWNLOAD_IN_PROGRESS_MARKER)
            MarkerUtils.addMarker(installPath, Marker.DOWNLOAD_COMPLETE_MARKER)
            // A game with no row in the table is skipped without error, even though its folder is
            // already marked complete.
            gogManager.getGameFromDbById(gameId)?.let {
                gogManager.updateGame(it.copy(isInstalled = true, installPath = installPath))
            }
            // Only DLCs the library lists as owned are marked installed. They get the game's own
            // folder as their path, and deleteGame relies on that path to clear them.
            val owned = gogManager.ownedProductIds()
            dlcIds.filter { it in owned }.forEach { dlcId ->
                gogManager.getGameFromDbById(dlcId)?.let { gogManager.updateGame(it.copy(isInstalled = true, installPath = installPath)) }
            }
            // Progress is set to full and the status to COMPLETE before the queue hears of the
            // result.
            info.setProgress(1f)
            info.isActive = false
            info.updateStatus(DownloadPhase.COMPLETE)
            DownloadCoordinator.notifyFinished("GOG", gameId, DownloadCoordinator.COMPLETE)
        } catch (e: CancellationException) {
            // The queue paused or cancelled this run and has recorded that already.
            info.isActive = false
            // The exception is rethrown so that the coroutine still ends as cancelled.
            if (!info.isCancelling) info.updateStatus(DownloadPhase.PAUSED)
            throw e
        } catch (e: Exception) {
            // Only failures that are not cancellations reach this branch, because
            // CancellationException is an Exception and the branch above catches it first. The
            // queue receives FAILED together with the message.
            Timber.tag("GOG").e(e, "Download of GOG game $gameId failed")
            info.isActive = false
            info.updateStatus(DownloadPhase.FAILED, e.message)
            DownloadCoordinator.notifyFinished("GOG", gameId, DownloadCoordinator.FAILED, e.message)
        } finally {
            // This runs after success, failure and cancellation alike, so listeners always hear
            // that the run ended.
            PluviaApp.events.emit(AndroidEvent.DownloadStatusChanged(gameId.toIntOrNull() ?: 0, false))
        }
    }

    companion object {
        /**
         * Volatile makes the instance set in onCreate visible to companion calls that run on IO
         * threads.
         */
        @Volatile
        private var instance: GOGService? = null

        fun getInstance(): GOGService? = instance

        fun start(context: Context) {
            context.startService(Intent(context, GOGService::class.java))
        }

        /** Fetches the owned games into the library. */
        suspend fun refreshLibrary(): Result<Int> =
            instance?.gogManager?.refreshLibrary() ?: Result.failure(IllegalStateException("GOG service is not running"))

        /** Installed per the library, with its folder still on disk. Reads the database: call off the main thread. */
        fun isGameInstalled(gameId: String): Boolean {
            // runBlocking holds the calling thread until the query returns. When the service is
            // not running or the game is unknown, the game reads as not installed. The directory
            // check catches rows whose folder has gone.
            val game = instance?.let { runBlocking { it.gogManager.getGameFromDbById(gameId) } } ?: return false
            return game.isInstalled && File(game.installPath).isDirectory
        }

        /**
         * Queues the install of a game and the DLCs [dlcIds] into [installPath] (the game's own
         * folder, or a folder to make it in). Returns the job that asks the queue, or null when
         * the service is not running.
         */
        fun downloadGame(context: Context, gameId: String, installPath: String, language: String, dlcIds: List<Int>): Job? {
            val service = instance ?: return null
            return service.scope.launch {
                // When the game row is missing, nothing is queued and the returned Job simply
                // completes.
                val game = getGameFromDb(service, gameId) ?: return@launch
                val folder = GOGConstants.gameFolderName(game.title.ifEmpty { gameId })
                // The game's folder is appended unless installPath already ends in it, so both
                // forms give the same path. For example, with folder "Foo", "/games" becomes
                // "/games/Foo", and "/games/Foo" stays as it is.
                val effectiveInstallPath = if (File(installPath).name == folder) installPath else File(installPath, folder).path
                updateGameInstallPath(service, game, effectiveInstallPath)
                val decision = requestDownloadDecision(gameId, game, effectiveInstallPath, dlcIds, language)
                // Any decision other than Start starts nothing here.
                if (decision is DownloadCoordinator.Decision.Start) service.startJob(decision.record)
            }
        }

        /** Queues a check of an installed game's files; null when it is not installed or already queued. */
        suspend fun verifyGameFiles(context: Context, gameId: String): DownloadInfo? {
            val service = instance ?: return null
            // A game that is missing or not installed returns null before the queue is asked.
            val game = fetchVerifyGame(service, gameId)?.takeIf { it.isInstalled } ?: return null
            return when (val decision = requestVerifyDecision(gameId, game, game.installPath)) {
                is DownloadCoordinator.Decision.Start -> service.startJob(decision.record)
                else -> null
            }
        }

        /** Queues the update of an installed game; null when it is not installed or already queued. */
        suspend fun updateGameFiles(context: Context, gameId: String): DownloadInfo? {
            val service = instance ?: return null
            // A game that is missing or not installed returns null before the queue is asked.
            val game = getGameForUpdate(service, gameId)?.takeIf { it.isInstalled } ?: return null
            return when (val decision = requestUpdateDecision(gameId, game, game.installPath)) {
                is DownloadCoordinator.Decision.Start -> service.startJob(decision.record)
                else -> null
            }
        }

        /** True when the update was admitted to the queue. */
        suspend fun updateGame(context: Context, gameId: String): Boolean {
            // A null from updateGameFiles can also mean an update is already waiting in the queue.
            // A prior record counts as admitted only if it is an UPDATE in QUEUED status, and any
            // other record gives false.
            if (updateGameFiles(context, gameId) != null) return true
            return findPriorRecord(gameId)?.let { it.taskType == "UPDATE" && it.status == DownloadCoordinator.QUEUED } == true
        }

        /**
         * Errors become a GOGUpdateInfo that carries only the message, so this returns null only
         * when the service is not running.
         */
        suspend fun checkForGameUpdate(context: Context, gameId: String): GOGUpdateInfo? =
            instance?.let { service ->
                runCatching { service.gogUpdateManager.checkForUpdate(gameId) }
                    .getOrElse { GOGUpdateInfo(message = it.message) }
            }

        /**
         * A failure is logged and yields an empty list, the same result as a stopped service.
         */
        suspend fun getDLCForGameSuspend(appId: String, language: String): List<GOGDlcInfo> =
            instance?.let { service ->
                runCatching { service.gogManager.getDLCForGame(appId, language) }
                    .onFailure { Timber.tag("GOG").w(it, "DLC list of $appId failed") }
                    .getOrNull()
            }.orEmpty()

        /**
         * A failure and a stopped service both give zero for both sizes.
         */
        suspend fun getInstallableSelectedManifestSizes(appId: String, language: String, selectedDlcIds: List<Int> = emptyList()): GOGManifestSizes =
            instance?.let { service ->
                runCatching { service.gogManager.getInstallableSelectedManifestSizes(appId, language, selectedDlcIds) }.getOrNull()
            } ?: GOGManifestSizes()

        /**
         * Removes an installed game's folder and marks it and its DLCs as not installed. A queued
         * or running download of it is cancelled first.
         */
        suspend fun deleteGame(context: Context, libraryItem: LibraryItem): Result<Unit> = runCatching {
            val service = instance ?: error("GOG service is not running")
            // The container id is reduced to the numeric game id, which is then used as text to
            // match the table's ids.
            val gameId = ContainerUtils.extractGameIdFromContainerId(libraryItem.appId).toString()
            val game = service.gogManager.getGameFromDbById(gameId) ?: error("Game not found: $gameId")
            // Only a QUEUED or DOWNLOADING record is cancelled, and the folder is removed right
            // after the cancel call returns.
            findPriorRecord(gameId)?.takeIf { it.status == DownloadCoordinator.QUEUED || it.status == DownloadCoordinator.DOWNLOADING }
                ?.let { DownloadCoordinator.cancel("GOG", gameId) }
            val installPath = game.installPath
            // An empty or missing path skips the removal, but the rows are still cleared. If the
            // safety check against the default GOG folder refuses, the Result fails and no row is
            // touched.
            if (installPath.isNotEmpty() && File(installPath).exists()) {
                val check = StoreInstallPathSafety.checkInstallDirDelete(context, installPath, listOf(GOGConstants.defaultGOGGamesPath))
                if (!check.allowed) error(check.reason ?: "Refusing to delete $installPath")
                File(installPath).deleteRecursively()
            }
            // installPath was read before this clear, so the loop below can still match DLC rows
            // on the game's old folder.
            service.gogManager.updateGame(game.copy(isInstalled = false, installPath = ""))
            // Every other owned row that is installed in that same folder, which is how
            // runDownload stored the DLCs, is marked not installed too.
            service.gogManager.ownedProductIds().forEach { id ->
                service.gogManager.getGameFromDbById(id)
                    ?.takeIf { it.id != gameId && it.isInstalled && it.installPath == installPath }
                    ?.let { service.gogManager.updateGame(it.copy(isInstalled = false, installPath = "")) }
            }
            // This event fires only when the delete succeeds, because any earlier error ends the
            // runCatching first.
            PluviaApp.events.emit(AndroidEvent.LibraryInstallStatusChanged(gameId.toIntOrNull() ?: 0))
        }

        /**
         * Syncs every save folder of a game ("123" or "GOG_123") with GOG's cloud; [preferredAction]
         * "auto", "download" or "upload". False when not signed in, nothing to sync from, a
         * conflict waits for the user, or a transfer failed.
         */
        suspend fun syncCloudSaves(context: Context, appId: String, preferredAction: String = "auto", targetContainerId: Int? = null): Boolean {
            val service = instance ?: return false
            if (!GOGAuthManager.hasStoredCredentials(context)) return false
            // For example, "123" becomes "GOG_123", and "gog_123" stays as it is.
            // substringAfterLast('_') below gives "123" in both cases.
            val normalizedId = if (appId.startsWith("GOG_", ignoreCase = true)) appId else "GOG_$appId"
            return try {
                // A pending conflict returns false before any folder is touched. Other actions
                // fall through to the sync, which uses preferredAction.
                if (determinePendingAction(context, appId, targetContainerId, preferredAction) == GOGCloudSavesManager.SyncAction.CONFLICT) return false
                val game = service.gogManager.getGameFromDbById(normalizedId.substringAfterLast('_')) ?: return false
                val dirs = service.gogManager.getSaveDirectoryPath(context, normalizedId, game.title, targetContainerId) ?: return false
                val cloud = GOGCloudSavesManager(context)
                dirs.forEach { dir ->
                    val last = service.gogManager.getCloudSaveSyncTimestamp(normalizedId, dir.name).toLongOrNull() ?: 0L
                    cloud.syncSaveDirectory(dir.location, dir.name, dir.clientId, dir.clientSecret, last, preferredAction)
                    // Each folder's time is stored right after that folder syncs, so an exception
                    // partway through keeps the times of the folders already done.
                    service.gogManager.setCloudSaveSyncTimestamp(normalizedId, dir.name, System.currentTimeMillis())
                }
                true
            } catch (e: Exception) {
                // Any exception from the conflict check, the save folder lookup or a transfer is
                // logged and turns into false.
                Timber.tag("GOG").w(e, "[Cloud Saves] sync of $appId failed")
                false
            }
        }

        /** Writes the game's cloud saves, every save folder, into a zip on [out]. */
        suspend fun exportCloudSavesZip(context: Context, gameId: String, out: OutputStream, targetContainerId: Int?): GameSaveBackupManager.BackupResult {
            val service = instance ?: return GameSaveBackupManager.BackupResult(false, "GOG service is not running")
            val normalizedId = if (gameId.startsWith("GOG_", ignoreCase = true)) gameId else "GOG_$gameId"
            val game = service.gogManager.getGameFromDbById(normalizedId.substringAfterLast('_'))
                ?: return GameSaveBackupManager.BackupResult(false, "Game not found: $gameId")
            // A game that is not installed, or has no client, gets null here. That null becomes an
            // empty list, a count of 0 and the "No cloud saves" result.
            val dirs = service.gogManager.getSaveDirectoryPath(context, normalizedId, game.title, targetContainerId).orEmpty()
            val count = GOGCloudSavesManager(context).exportZip(dirs, out)
            return GameSaveBackupManager.BackupResult(count > 0, if (count > 0) "Exported $count cloud save files." else "No cloud saves to export.")
        }
    }
}
