/*
 * Runs Epic installs, updates and verifies as coroutine jobs for the shared download queue, and
 * exposes store operations through a companion object that reaches the live service through its
 * volatile instance. onCreate builds the managers, publishes the instance, then registers a
 * Dispatcher so the queue can start, pause and cancel jobs. Companion callers that find no
 * instance get null, an empty value or a failure result. Each job's DownloadInfo is kept in
 * downloadJobs, which lives in the companion and so outlives any one service object; startJob
 * reuses an entry that queue left in QUEUED. runTask brackets the work with in-progress and
 * complete markers, and isGameInstalled checks the complete marker.
 */
package com.caltania.cmod.feature.stores.epic.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import com.caltania.cmod.app.PluviaApp
import com.caltania.cmod.app.db.PluviaDatabase
import com.caltania.cmod.app.db.download.DownloadRecord
import com.caltania.cmod.app.service.download.DownloadCoordinator
import com.caltania.cmod.feature.stores.common.StoreInstallPathSafety
import com.caltania.cmod.feature.stores.epic.data.EpicGame
import com.caltania.cmod.feature.stores.steam.data.DownloadInfo
import com.caltania.cmod.feature.stores.steam.enums.DownloadPhase
import com.caltania.cmod.feature.stores.steam.enums.Marker
import com.caltania.cmod.feature.stores.steam.events.AndroidEvent
import com.caltania.cmod.feature.stores.steam.utils.MarkerUtils
import dagger.internal.Provider
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import timber.log.Timber

/**
 * The Epic store's service: holds the Epic managers, runs the Epic jobs of the download queue
 * (install, update, verify) and answers the app's calls through its companion.
 */
class EpicService : Service() {
    /**
     * Set by injectMembers in onCreate; reading any of these five before onCreate has run throws
     * UninitializedPropertyAccessException.
     */
    lateinit var epicManager: EpicManager
    lateinit var epicDownloadManager: EpicDownloadManager
    lateinit var epicVerifyManager: EpicVerifyManager
    lateinit var epicUpdateManager: EpicUpdateManager
    lateinit var epicOverlayManager: EpicOverlayManager

    /**
     * The SupervisorJob keeps one failed job from cancelling the other jobs on this scope;
     * onDestroy cancels the whole scope, and every running job with it.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** The app is closing: the service stops with it. */
    private val endProcessListener = EndProcessListener { stopSelf() }

    /**
     * The service is started, never bound, so binding yields no interface.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // No Hilt component is generated, so the managers are built by their factories here.
        val context = Provider<Context> { applicationContext }
        // The manager and the download manager are each built once, and the providers below hand
        // that same object to every factory, so the verify, update and overlay managers share
        // them.
        val manager = EpicManager_Factory.create(Provider { PluviaDatabase.getInstance(applicationContext).epicGameDao() }, context).get()
        val managerProvider = Provider { manager }
        val downloadManager = EpicDownloadManager_Factory.create(managerProvider).get()
        val downloadProvider = Provider { downloadManager }
        EpicService_MembersInjector.create(
            managerProvider,
            downloadProvider,
            EpicVerifyManager_Factory.create(managerProvider, downloadProvider),
            EpicUpdateManager_Factory.create(managerProvider, downloadProvider),
            EpicOverlayManager_Factory.create(managerProvider, downloadProvider),
        ).injectMembers(this)
        // Published only after injection, so a companion caller that sees the instance also sees
        // its managers set.
        instance = this
        // From here on the queue can call startQueued for Epic records, and that call needs the
        // injected managers above.
        DownloadCoordinator.registerDispatcher(STORE, Dispatcher())
        PluviaApp.events.on(AndroidEvent.EndProcess::class, endProcessListener)
        // Launched on the IO scope so onCreate does not wait for the game list.
        scope.launch { epicManager.getAllGames() }
    }

    /**
     * START_STICKY asks the system to recreate the service after it is killed for memory.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    /**
     * Listener first, then the scope, so no new stop request arrives while jobs are being
     * cancelled.
     */
    override fun onDestroy() {
        PluviaApp.events.off(AndroidEvent.EndProcess::class, endProcessListener)
        scope.cancel()
        // Cleared only if no newer service has replaced this one, so a late onDestroy does not
        // hide the live instance.
        if (instance === this) instance = null
        super.onDestroy()
    }

    /** Runs [record]'s task as a job of [appId], reusing the job made while it waited in the queue. */
    internal fun startJob(appId: Int, record: DownloadRecord): DownloadInfo {
        // An entry is reused only while it is active and still QUEUED, which is the state queue's
        // Queued branch leaves it in; a finished, failed or paused entry gets a fresh
        // DownloadInfo.
        val info = downloadJobs[appId]?.takeIf { it.isActive && it.statusFlow.value == DownloadPhase.QUEUED }
            ?: DownloadInfo(1, appId, CopyOnWriteArrayList(listOf(appId)))
        // Overwrites any older entry for the same app, so the map holds at most one job per app
        // id.
        downloadJobs[appId] = info
        // Set before launching, so a caller of the returned info sees PREPARING at once.
        info.updateStatus(DownloadPhase.PREPARING)
        info.downloadJob = scope.launch {
            PluviaApp.events.emit(AndroidEvent.DownloadStatusChanged(appId, true))
            try {
                // If runTask throws, the markers stay as they were at the failure, so
                // DOWNLOAD_COMPLETE_MARKER stays absent.
                runTask(appId, record, info)
                // isActive is cleared before COMPLETE is published, so an observer of the status
                // never sees a finished job still reported as active.
                info.isActive = false
                info.updateStatus(DownloadPhase.COMPLETE)
                // Only this branch and the failure branch report to the coordinator; a cancelled
                // job leaves its record to whoever paused or cancelled it.
                DownloadCoordinator.notifyFinished(STORE, appId.toString(), DownloadCoordinator.COMPLETE)
            } catch (e: CancellationException) {
                // A pause or cancel: the queue has already set the record's status.
                Timber.tag("Epic").i("Epic job for $appId stopped: ${e.message}")
            } catch (e: Exception) {
                // Cancellation never reaches this catch, because kotlinx CancellationException
                // extends IllegalStateException and the earlier catch takes it first; with the two
                // catches swapped, every pause would be reported as FAILED.
                Timber.tag("Epic").e(e, "Epic job for $appId failed")
                info.isActive = false
                info.updateStatus(DownloadPhase.FAILED, e.message)
                DownloadCoordinator.notifyFinished(STORE, appId.toString(), DownloadCoordinator.FAILED, e.message)
            }
            // These run after the try, once the job has completed, failed or been stopped.
            PluviaApp.events.emit(AndroidEvent.DownloadStatusChanged(appId, false))
            PluviaApp.events.emit(AndroidEvent.LibraryInstallStatusChanged(appId))
        }
        return info
    }

    private suspend fun runTask(appId: Int, record: DownloadRecord, info: DownloadInfo) {
        // Thrown as a plain Exception, so startJob records it as FAILED with this message.
        val game = getGame(this, appId) ?: throw Exception("Unknown Epic game $appId")
        // The record's path wins; an empty one falls back to the path stored on the game.
        val installPath = record.installPath.ifEmpty { game.installPath }
        val installDir = File(installPath)
        // The complete marker is removed before any file changes, so an interrupted run cannot
        // leave a game that isGameInstalled reports as installed.
        MarkerUtils.removeMarker(installPath, Marker.DOWNLOAD_COMPLETE_MARKER)
        MarkerUtils.addMarker(installPath, Marker.DOWNLOAD_IN_PROGRESS_MARKER)
        info.updateStatus(DownloadPhase.DOWNLOADING)
        // Any task type other than UPDATE or VERIFY is treated as a fresh install.
        when (record.taskType) {
            "UPDATE" -> epicUpdateManager.updateGame(applicationContext, game, info)
            "VERIFY" -> epicVerifyManager.verifyGame(applicationContext, game, info)
            else -> {
                // Blank or non-numeric entries are dropped, e.g. "12, 7,x" gives [12, 7]; an empty
                // string splits to one blank entry and so gives no DLCs.
                val dlcIds = record.selectedDlcs.split(',').mapNotNull { it.trim().toIntOrNull() }
                // The base game comes first; DLC ids with no known game are skipped without error.
                val games = listOf(game) + dlcIds.mapNotNull { getGame(this, it) }
                // Every game and DLC goes into the same installDir, each with its own chunk cache
                // folder named after its appName.
                for (g in games) {
                    // A manifest failure throws here and fails the whole job, including the games
                    // that were already installed in this loop.
                    val result = epicManager.fetchManifest(g).getOrThrow()
                    epicDownloadManager.installFiles(result, installDir, File(applicationContext.cacheDir, "epic_chunks/${g.appName}"), info)
                    epicManager.saveInstalledManifest(g, result.bytes)
                    // Install state is written per game right after its files, so a failure on a
                    // later DLC keeps the earlier games marked installed.
                    epicManager.updateGame(
                        g.copy(
                            isInstalled = true,
                            installPath = installPath,
                            version = result.buildVersion,
                            // The manifest's launch executable, else the build's first .exe.
                            executable = result.manifest.meta.launchExe.ifEmpty {
                                // Used only when launchExe is empty: the first filename in
                                // manifest order that ends in .exe in any case, or an empty string
                                // if there is none.
                                result.manifest.fileManifestList.elements.map { it.filename }
                                    .firstOrNull { it.endsWith(".exe", ignoreCase = true) }.orEmpty()
                            },
                            installSize = result.manifest.fileManifestList.elements.sumOf { it.fileSize },
                        ),
                    )
                }
            }
        }
        // Reached only when every branch above returned normally.
        MarkerUtils.removeMarker(installPath, Marker.DOWNLOAD_IN_PROGRESS_MARKER)
        MarkerUtils.addMarker(installPath, Marker.DOWNLOAD_COMPLETE_MARKER)
    }

    /** Epic's side of the download queue. */
    private inner class Dispatcher : DownloadCoordinator.Dispatcher {
        /**
         * Unlike the other three methods here, this uses toInt, so a non-numeric storeGameId
         * throws NumberFormatException to the queue.
         */
        override fun startQueued(record: DownloadRecord) {
            startJob(record.storeGameId.toInt(), record)
        }

        /**
         * False when the id is not numeric, has no job, or the job has finished or failed.
         */
        override fun isTransferActive(record: DownloadRecord): Boolean =
            record.storeGameId.toIntOrNull()?.let { downloadJobs[it] }?.isActive == true

        /**
         * Missing or non-numeric ids are ignored.
         */
        override fun pauseRunning(record: DownloadRecord) {
            val job = downloadJobs[record.storeGameId.toIntOrNull() ?: return] ?: return
            // cancelling false marks this stop as a pause, and PAUSED is set before cancel so the
            // job's status already reads paused when its coroutine stops.
            job.cancelling = false
            job.updateStatus(DownloadPhase.PAUSED)
            job.cancel("Paused by user")
        }

        /**
         * The job may be null; the cleanup below still runs, with a null job, so a record with no
         * live job can be cancelled.
         */
        override fun cancelRunning(record: DownloadRecord) {
            val appId = record.storeGameId.toIntOrNull() ?: return
            val job = downloadJobs[appId]
            job?.cancelling = true
            job?.cancel("Cancelled by user")
            // Runs on the service scope rather than the job's own, since that job was just
            // cancelled.
            scope.launch {
                CancelRunningDownload(job, record, appId, this@EpicService).run()
                // The entry is dropped only after the cleanup has finished, so isTransferActive
                // keeps seeing the job until then.
                downloadJobs.remove(appId)
            }
        }
    }

    companion object {
        /**
         * The key under which this service's dispatcher and finished jobs are known to
         * DownloadCoordinator.
         */
        const val STORE = "EPIC"

        /**
         * Volatile because it is written on the main thread in onCreate and onDestroy and read
         * from coroutines and other callers.
         */
        @Volatile
        private var instance: EpicService? = null

        /** The jobs of the Epic downloads, by app id. */
        val downloadJobs = ConcurrentHashMap<Int, DownloadInfo>()

        /** Games the service read or wrote last, by app id. */
        private val gameCache = ConcurrentHashMap<Int, EpicGame>()

        /**
         * Null until onCreate has run and again after onDestroy.
         */
        fun getInstance(): EpicService? = instance

        /**
         * Entries are only added or overwritten, never evicted.
         */
        internal fun cacheGame(game: EpicGame) {
            gameCache[game.id] = game
        }

        /**
         * Reads the cache only; unlike isGameInstalled it does not fall back to the database, so a
         * game not yet cached gives null.
         */
        fun getEpicGameOf(appId: Int): EpicGame? = gameCache[appId]

        fun hasStoredCredentials(context: Context): Boolean = EpicAuthManager.hasStoredCredentials(context)

        /**
         * Sends a start request for this service.
         */
        fun start(context: Context) {
            context.startService(Intent(context, EpicService::class.java))
        }

        /**
         * On a cache miss this blocks the calling thread on the database lookup, and it caches the
         * row it finds.
         */
        fun isGameInstalled(context: Context, appId: Int): Boolean {
            val game = gameCache[appId]
                ?: runBlocking(Dispatchers.IO) { PluviaDatabase.getInstance(context).epicGameDao().getById(appId) }?.also { cacheGame(it) }
                ?: return false
            // Both the stored flag and the marker are needed: for example, isInstalled true with
            // DOWNLOAD_COMPLETE_MARKER missing after an interrupted install gives false.
            return game.isInstalled && MarkerUtils.hasMarker(game.installPath, Marker.DOWNLOAD_COMPLETE_MARKER)
        }

        /**
         * Does nothing when the service is not running.
         */
        suspend fun triggerLibrarySync(context: Context) {
            instance?.epicManager?.refreshLibrary()
        }

        /**
         * An empty list both when the service is not running and when the game has no DLCs.
         */
        suspend fun getDLCForGameSuspend(appId: Int): List<EpicGame> = instance?.epicManager?.getDLCForGame(appId).orEmpty()

        /**
         * Both "no service" and "unknown game" give sizes of zero, the same answer as an empty
         * build.
         */
        suspend fun fetchManifestSizes(context: Context, appId: Int): EpicManager.ManifestSizes {
            val service = instance ?: return EpicManager.ManifestSizes(0L, 0L)
            val game = getGame(service, appId) ?: return EpicManager.ManifestSizes(0L, 0L)
            return service.epicManager.fetchManifestSizes(game)
        }

        /** Queues the install of [appId] with [dlcGameIds] into [installDir]; returns at once, the queue runs it. */
        fun downloadGame(context: Context, appId: Int, dlcGameIds: List<Int>, installDir: String, containerLanguage: String) {
            // Without a running service the request is dropped without any result.
            val service = instance ?: return
            // Launched on the service scope so the call returns at once; the path is updated
            // before the queue is asked for a slot.
            service.scope.launch {
                val game = getGame(service, appId) ?: return@launch
                updateInstallPath(service, game, installDir)
                service.queue(appId, requestSlot(appId, game, installDir, dlcGameIds, containerLanguage))
            }
        }

        /**
         * Null when the service is not running, the game is not found, or the queue rejects the
         * request.
         */
        suspend fun updateGameFiles(context: Context, appId: Int): DownloadInfo? {
            val service = instance ?: return null
            val game = updateGameFilesGame(service, appId) ?: return null
            return service.queue(appId, updateGameFilesDecision(appId, game, game.installPath))
        }

        /**
         * Same contract as updateGameFiles, using the verify helpers on the service object.
         */
        suspend fun verifyGameFiles(context: Context, appId: Int): DownloadInfo? {
            val service = instance ?: return null
            val game = service.verifyGameFilesGame(appId) ?: return null
            return service.queue(appId, service.verifyGameFilesDecision(appId, game, game.installPath))
        }

        /**
         * Errors come back as an EpicUpdateInfo carrying a message, not as an exception.
         */
        suspend fun checkForGameUpdate(context: Context, appId: Int): EpicUpdateInfo {
            val service = instance ?: return EpicUpdateInfo(message = "Epic service is not running")
            val game = getGame(service, appId) ?: return EpicUpdateInfo(message = "Unknown Epic game $appId")
            return service.epicUpdateManager.checkForUpdate(game)
        }

        /** Removes the game's files (and its DLCs' install state) after the install path safety check. */
        suspend fun deleteGame(context: Context, appId: Int): Result<Unit> {
            val service = instance ?: return Result.failure(IllegalStateException("Epic service is not running"))
            val game = getGame(service, appId) ?: return Result.failure(IllegalArgumentException("Unknown Epic game $appId"))
            // Only an active job is cancelled; a queued entry that is no longer active is just
            // removed at the end.
            if (downloadJobs[appId]?.isActive == true) cancelDownload(appId)
            // The game may be running from the folder about to be deleted.
            terminateWine()
            // An empty stored path falls back to the default folder for this appName.
            val installPath = game.installPath.ifEmpty { EpicConstants.getGameInstallPath(context, game.appName) }
            // The default Epic games folder is passed as the allowed root for the check.
            val check = StoreInstallPathSafety.checkInstallDirDelete(context, installPath, listOf(EpicConstants.defaultEpicGamesPath(context)))
            // By this point the download has been cancelled and Wine ended, but no file has been
            // deleted yet.
            if (!check.allowed) return Result.failure(IllegalStateException(check.reason))
            // The Boolean result of deleteRecursively is not checked, so a partial delete still
            // goes on to reset state.
            File(installPath).deleteRecursively()
            deleteShortcuts(context, appId)
            // Installed DLCs are reset with the base game, since they share its folder; DLCs that
            // are not installed are left as they are.
            for (g in listOf(game) + service.epicManager.getDLCForGame(appId).filter { it.isInstalled }) {
                service.epicManager.deleteInstalledManifest(g)
                // Clearing the path and version as well makes the next install fall back to a
                // fresh path and makes any update check compare against an empty version.
                service.epicManager.updateGame(g.copy(isInstalled = false, installPath = "", version = ""))
            }
            // Removing the entry ends its tracking, so a later startJob creates a fresh
            // DownloadInfo.
            downloadJobs.remove(appId)
            PluviaApp.events.emit(AndroidEvent.LibraryInstallStatusChanged(appId))
            return Result.success(Unit)
        }
    }

    /** Starts the job the queue's [decision] allows; a queued one waits in QUEUED, a rejected one gives null. */
    private fun queue(appId: Int, decision: DownloadCoordinator.Decision): DownloadInfo? =
        when (decision) {
            is DownloadCoordinator.Decision.Start -> startJob(appId, decision.record)
            is DownloadCoordinator.Decision.Queued -> DownloadInfo(1, appId, CopyOnWriteArrayList(listOf(appId))).also { downloadJobs[appId] = it }
            is DownloadCoordinator.Decision.Rejected -> null
        }
}
