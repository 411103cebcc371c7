/*
 * Runs Steam as an Android service around one shared WnSteamSession kept in the companion:
 * onCreate connects and, when a refresh token is stored, logs on, then syncs licences and queues
 * product-info requests into appPicsChannel, which a collector launched beside it drains.
 * Downloads enter through startDownload, which registers a DownloadInfo in downloadJobs and
 * launches runDownload on the service scope; runDownload asks DownloadCoordinator for a slot,
 * drives session.downloadDepots with retries, checks the manifest files on disk, then writes
 * install records and folder markers. Friends, unread counts and the user's persona are StateFlows
 * rebuilt from the session's JSON. Many companion helpers read the static instance and wnSession,
 * so they return null, empty or false while the service is not running or not logged on. Launch
 * preparation pushes owned and installed apps, DLCs, depots, tickets and cloud state into
 * WnLibSteamClient.
 */
package com.caltania.cmod.feature.stores.steam.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import com.caltania.cmod.app.PluviaApp
import com.caltania.cmod.app.db.PluviaDatabase
import com.caltania.cmod.app.service.download.DownloadCoordinator
import com.caltania.cmod.feature.steamcloudsync.SteamCloudSyncHelper
import com.caltania.cmod.feature.stores.common.StoreInstallPathSafety
import com.caltania.cmod.feature.stores.steam.data.AppInfo
import com.caltania.cmod.feature.stores.steam.data.DepotInfo
import com.caltania.cmod.feature.stores.steam.data.DownloadFailedException
import com.caltania.cmod.feature.stores.steam.data.DownloadInfo
import com.caltania.cmod.feature.stores.steam.data.ManifestInfo
import com.caltania.cmod.feature.stores.steam.data.PICSRequest
import com.caltania.cmod.feature.stores.steam.data.PostSyncInfo
import com.caltania.cmod.feature.stores.steam.data.SteamApp
import com.caltania.cmod.feature.stores.steam.data.SteamChatMessage
import com.caltania.cmod.feature.stores.steam.data.SteamFriend
import com.caltania.cmod.feature.stores.steam.data.SteamFriendEntry
import com.caltania.cmod.feature.stores.steam.data.SteamLicense
import com.caltania.cmod.feature.stores.steam.data.WnDownloadTransientException
import com.caltania.cmod.feature.stores.steam.enums.AppType
import com.caltania.cmod.feature.stores.steam.enums.DownloadPhase
import com.caltania.cmod.feature.stores.steam.enums.EPersonaState
import com.caltania.cmod.feature.stores.steam.enums.LoginResult
import com.caltania.cmod.feature.stores.steam.enums.Marker
import com.caltania.cmod.feature.stores.steam.enums.SaveLocation
import com.caltania.cmod.feature.stores.steam.events.SteamEvent
import com.caltania.cmod.feature.stores.steam.utils.MarkerUtils
import com.caltania.cmod.feature.stores.steam.utils.PrefManager
import com.caltania.cmod.feature.stores.steam.statsgen.Achievement
import com.caltania.cmod.feature.stores.steam.utils.SteamUtils
import com.caltania.cmod.feature.stores.steam.wnsteam.AvatarFetcher
import com.caltania.cmod.feature.stores.steam.wnsteam.CaBundleExtractor
import com.caltania.cmod.feature.stores.steam.wnsteam.WnAuthResult
import com.caltania.cmod.feature.stores.steam.wnsteam.WnLibSteamClient
import com.caltania.cmod.feature.stores.steam.wnsteam.WnSteamSession
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONArray
import org.json.JSONObject
import timber.log.Timber

/**
 * The Steam store service: keeps the Steam session signed in, syncs the owned library into the
 * database, runs installs, updates and verifies for the download queue, and readies the client
 * state a game launch needs.
 */
class SteamService : Service() {
    /**
     * Assigned in onCreate; every DAO getter below calls into it on each read, so none of them may
     * be used before onCreate has run.
     */
    internal lateinit var db: PluviaDatabase
    internal val appDao get() = db.steamAppDao()
    internal val appInfoDao get() = db.appInfoDao()
    internal val licenseDao get() = db.steamLicenseDao()
    internal val changeNumbersDao get() = db.appChangeNumbersDao()
    internal val fileChangeListsDao get() = db.appFileChangeListsDao()
    internal val downloadingAppInfoDao get() = db.downloadingAppInfoDao()
    internal val encryptedAppTicketDao get() = db.encryptedAppTicketDao()

    /** Apps whose product info is to be fetched, in batches. */
    internal val appPicsChannel = Channel<List<PICSRequest>>(Channel.UNLIMITED)
    internal val _isPlayingBlocked = MutableStateFlow(false)

    /** The session's Player service, which lists the owned games. */
    internal val _unifiedFriends: WnSteamSession? get() = wnSession
    /**
     * The SupervisorJob keeps one failing child, such as a download or the library sync, from
     * cancelling its siblings; onDestroy cancels this scope, which ends every job launched on it,
     * running downloads included.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Starts as a default SteamFriend() and is exposed read-only as localPersona.
     */
    internal val _localPersona = MutableStateFlow(SteamFriend())
    val localPersona: StateFlow<SteamFriend> = _localPersona.asStateFlow()
    private val _friendsList = MutableStateFlow<List<SteamFriendEntry>>(emptyList())
    val friendsList: StateFlow<List<SteamFriendEntry>> = _friendsList.asStateFlow()
    /**
     * Maps a friend's 64-bit id to the number of their messages not yet read; it is always
     * replaced by a new map, never mutated in place, so collectors of the StateFlow see each
     * change.
     */
    private val _unreadCounts = MutableStateFlow<Map<Long, Int>>(emptyMap())
    val unreadCounts: StateFlow<Map<Long, Int>> = _unreadCounts.asStateFlow()

    /** The friend whose chat is open; their incoming messages are not counted unread. */
    @Volatile
    private var activeConversation = 0L

    /** Asks Steam for the friends list and every friend's persona, then reads their presence. */
    suspend fun refreshFriends() {
        // A null result, including the one withWnSession gives when no logged-on session exists,
        // returns here without reading presence.
        withWnSession { refreshAllFriendPersonas(it, refreshFriendIds(it)) } ?: return
        syncFriendsPresence()
    }

    /** Reads the friends' personas into [friendsList] and counts the messages they sent meanwhile. */
    suspend fun syncFriendsPresence() {
        // When no presence JSON is available the friends list keeps its previous value and no
        // messages are counted.
        val personas = JSONArray(syncFriendsPresenceJson() ?: return)
        _friendsList.value = (0 until personas.length()).map { i ->
            val p = personas.getJSONObject(i)
            val id = p.getLong("steamId")
            val hash = p.optString("avatarHash")
            // A friend with an avatar hash has every size queued for fetching; the entry's
            // avatarUrl below only reflects the cache lookup at this moment, as a file URI, or
            // null when the lookup has nothing.
            if (hash.isNotEmpty()) AvatarFetcher.enqueueAllTiers(id, hash)
            val gameAppId = p.optInt("gameAppId")
            SteamFriendEntry(
                steamId = id,
                name = p.optString("personaName"),
                avatarUrl = AvatarFetcher.cachedAvatar(id)?.toURI()?.toString(),
                isOnline = p.optInt("personaState") != EPersonaState.Offline.code(),
                gameAppId = gameAppId,
                gameName = appDao.findApp(gameAppId)?.name ?: p.optString("gameName"),
                connectString = p.optString("connect").ifEmpty { null },
            )
        }
        // The friends list has already been replaced at this point; only the unread counting is
        // skipped when there is no session.
        val incoming = JSONArray(withWnSession { it.drainIncomingMessagesJson() } ?: return)
        // Counts build on the current map, so they accumulate across syncs until loadChatHistory
        // clears a friend; for example {42: 1} plus two messages from 42 and one from the open
        // chat 7 gives {42: 3}.
        val counts = _unreadCounts.value.toMutableMap()
        for (i in 0 until incoming.length()) {
            val from = incoming.getJSONObject(i).getLong("from")
            if (from != activeConversation) counts[from] = (counts[from] ?: 0) + 1
        }
        _unreadCounts.value = counts
    }

    /** The last messages with a friend, oldest first; opening them marks the chat read and active. */
    suspend fun loadChatHistory(steamId: Long): List<SteamChatMessage> {
        // Marked active before the count is cleared, so messages from this friend picked up by a
        // concurrent sync are no longer counted.
        activeConversation = steamId
        _unreadCounts.value = _unreadCounts.value - steamId
        // Asks for at most the 50 latest messages; a null result gives an empty history, though
        // the chat is still marked read and active.
        val json = ChatHistoryJsonLoader(steamId, 50).load() ?: return emptyList()
        // With no known own id, self becomes 0, so only a message whose sender is 0 would be
        // marked as sent by the user.
        val self = getUserSteamId()?.steamId64 ?: 0L
        val arr = JSONArray(json)
        return (0 until arr.length()).map { i -> arr.getJSONObject(i).toChatMessage(self) }
    }

    /** Sends a text to a friend; the message as sent, or null when it could not be. */
    suspend fun sendChatMessage(steamId: Long, text: String): SteamChatMessage? =
        sendChatMessageResp(steamId, text)?.let { JSONObject(it).toChatMessage(getUserSteamId()?.steamId64 ?: 0L) }

    /** Sends an image to a friend; the link the message carries, or null when the upload failed. */
    suspend fun sendChatImage(steamId: Long, bytes: ByteArray, fileName: String): String? =
        com.caltania.cmod.feature.stores.steam.service.sendChatImage(
            steamId,
            PrefManager.refreshToken,
            bytes,
            fileName,
        )?.let { JSONObject(it).optString("text") }

    /**
     * Resets only when the closed chat is still the active one, so closing an older chat after
     * another was opened leaves the newer one active.
     */
    fun clearActiveConversation(steamId: Long) {
        if (activeConversation == steamId) activeConversation = 0L
    }

    /**
     * The first argument is true exactly when the sender equals the given own id; a missing time
     * reads as 0 through optLong.
     */
    private fun JSONObject.toChatMessage(self: Long) = SteamChatMessage(
        getLong("from") == self,
        optString("text"),
        optLong("time"),
    )

    /**
     * Not bindable: the service is only started, through the companion's start.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // The database comes before instance is published, so companion helpers that read
        // instance?.db never reach an unassigned lateinit.
        db = PluviaDatabase.getInstance(this)
        instance = this
        isStopping = false
        // Registers under the key "STEAM", the same store key runDownload passes to updateProgress
        // and notifyFinished.
        DownloadCoordinator.registerDispatcher("STEAM", SteamServiceCoordinatorDispatcher())
        // The product-info collector starts before logon so the batches syncLibrary sends have a
        // consumer; both coroutines live on the service scope.
        scope.launch { collectAppPics(this@SteamService) }
        scope.launch { connectAndLogon() }
    }

    override fun onDestroy() {
        // Set first, before the scope is cancelled and the session dropped.
        isStopping = true
        // Cancelling the scope ends the collector, the logon and every running download;
        // runDownload's cancellation branch marks those downloads inactive.
        scope.cancel()
        wnSession?.disconnect()
        wnSession = null
        setLoggedIn(false)
        isConnected = false
        // Cleared last, so helpers keep seeing the service until its teardown has finished.
        instance = null
        super.onDestroy()
    }

    /** Connects, and logs on with the stored refresh token when there is one. */
    internal suspend fun connectAndLogon(): Boolean {
        // An existing session is reused; otherwise a new connection is made, and a failed
        // connection returns false.
        val session = wnSession ?: connect() ?: return false
        // Without a stored token the session stays connected but logged out, ready for a password
        // login.
        if (PrefManager.refreshToken.isEmpty()) return false
        return logOn(session, PrefManager.steamUserName)
    }

    private suspend fun connect(): WnSteamSession? {
        // The session is built from the URL bringUpWnSessionCmUrl derives from the CA bundle path
        // that ensureBundle provides.
        val session = WnSteamSession(bringUpWnSessionCmUrl(CaBundleExtractor.ensureBundle(this)))
        // Suspends until ConnectedStateObserver resumes with a Boolean; the observer is added
        // before connect() so an early state change is not missed, and cancelling the wait
        // disconnects the session.
        val connected = suspendCancellableCoroutine { cont ->
            cont.invokeOnCancellation(DisconnectOnCancel(session))
            session.addStateObserver(ConnectedStateObserver(cont))
            session.connect()
        }
        // isConnected follows the outcome either way, but only a session that connected is stored
        // in wnSession; a failed one is dropped.
        isConnected = connected
        if (connected) wnSession = session
        return session.takeIf { connected }
    }

    private suspend fun logOn(session: WnSteamSession, accountName: String): Boolean {
        // The blocking logOn call runs on the IO dispatcher with the refresh token currently
        // stored in PrefManager.
        val ok = withContext(Dispatchers.IO) { session.logOn(PrefManager.refreshToken) }
        setLoggedIn(ok)
        // LogonEnded is emitted for both outcomes, with an empty message on success.
        PluviaApp.events.emit(
            SteamEvent.LogonEnded(
                accountName,
                if (ok) LoginResult.Success else LoginResult.Failed,
                if (ok) "" else "Steam logon failed",
            ),
        )
        // Only after a successful logon: persona state is pushed, then persona data requested,
        // then the library synced, in this order.
        if (ok) {
            PersonaStateSync().run()
            PersonaRequestOnLogon().run()
            syncLibrary()
        }
        return ok
    }

    /**
     * Library sync: stores the account's licences, their packages' apps (placeholder rows), and
     * queues every app for its product info, which [AppPicsCollector] writes into the database;
     * owned games still missing then are queued too.
     */
    internal suspend fun syncLibrary() {
        val session = wnSession ?: return
        // A snapshot without a "licenses" array yields an empty list, so no licences are stored.
        val licenses = JSONObject(snapshotJson(session)).optJSONArray("licenses") ?: JSONArray()
        // Arguments are positional and must stay in RawLicense's declared order.
        val raw = (0 until licenses.length()).map { i ->
            val l = licenses.getJSONObject(i)
            RawLicense(
                l.getInt("packageid"),
                l.optInt("change_number"),
                l.optLong("time_created"),
                l.optLong("time_next_process"),
                l.optInt("minute_limit"), l.optInt("minutes_used"), l.optInt("payment_method"), l.optInt("flags"),
                l.optString("purchase_country_code"), l.optInt("license_type"), l.optInt("territory_code"),
                l.optLong("access_token"), l.optInt("owner_id"), l.optInt("master_package_id"),
            )
        }
        // The change number is widened to Long and the owner id stored as text to fit
        // SteamLicense's fields.
        licenseDao.insertAll(
            raw.map {
                SteamLicense(
                    packageId = it.packageId, lastChangeNumber = it.changeNumber.toLong(), timeCreated = it.timeCreated,
                    timeNextProcess = it.timeNextProcess, minuteLimit = it.minuteLimit, minutesUsed = it.minutesUsed,
                    paymentMethod = it.paymentMethod, licenseFlags = it.flags, purchaseCode = it.purchaseCountryCode,
                    licenseType = it.licenseType, territoryCode = it.territoryCode, accessToken = it.accessToken,
                    ownerAccountId = it.ownerId.toString(), masterPackageId = it.masterPackageId,
                )
            },
        )
        // Package info is requested for every licence, each with its own access token.
        val packages = JSONArray(session.loadPicsPackageInfo(raw.map { PICSRequest(it.packageId, it.accessToken) }))
        val queue = mutableListOf<Int>()
        // processPackages fills queue with the app ids of those packages.
        processPackages(packages, this, queue)
        // Ids are de-duplicated and sent in batches of at most 256, each without an access token;
        // 600 unique ids go as 256, 256 and 88. The channel is unlimited, so send never suspends.
        queue.distinct().chunked(256).forEach { chunk -> appPicsChannel.send(chunk.map { PICSRequest(it) }) }
        requestSync()
    }

    /**
     * Hands the account over to the game's own Steam client: rotates the refresh token for it,
     * then kicks the playing session once the session is ready, waiting at most [maxWaitMs].
     */
    internal suspend fun bionicHandoffReleaseAndKickPlayingSessionBlockingImpl(
        onlyGame: Boolean,
        maxWaitMs: Long,
    ): Boolean {
        // The token renewal is started before the polling below.
        scope.renewRefreshTokenForHandoff()
        // Polls every RETRY_DELAY_MS / 2, 500 ms, until the kick reports done; past maxWaitMs the
        // block gives null and the result is false, so with maxWaitMs 3000 about six polls fit.
        return withTimeoutOrNull(maxWaitMs) {
            while (!runKickPlayingSessionIfReadyBlocking(onlyGame)) delay(RETRY_DELAY_MS / 2)
            true
        } ?: false
    }

    /** Runs one install, update or verify to its end, reporting to [info] and the download queue. */
    private suspend fun runDownload(
        info: DownloadInfo,
        app: SteamApp,
        userSelectedDlcAppIds: List<Int>,
        taskType: String,
        targetDepotIds: Set<Int>?,
        dir: String,
    ) {
        val appId = app.id
        try {
            // A fresh install uses the DLCs the user picked; UPDATE and VERIFY reuse the DLC list
            // of the install record or of the unfinished download.
            val dlcIds =
                if (taskType == "DOWNLOAD") userSelectedDlcAppIds else resolveInstalledDlcIdsForUpdateOrVerify(appId)
            val selected = getSelectedDownloadDepots(appId, dlcIds, PrefManager.containerLanguage, "public")
            // A target set is applied only when it keeps at least one depot; if targets {5} meet
            // selected depots {1, 2}, all of {1, 2} are used.
            val depots = targetDepotIds?.let { ids -> selected.filterKeys { it in ids }.ifEmpty { null } } ?: selected
            // Depot id to its public-branch manifest, depots without one dropped.
            val manifests = depots
                .mapNotNull { (id, depot) -> resolveDepotManifestInfo(depot, "public")?.let { id to it } }
                .toMap()
            val verify = taskType == "VERIFY"
            // A verify counts each manifest's full size; other runs count manifestDownloadBytes; a
            // depot of 10 GB with a 4 GB download counts 10 GB when verifying and 4 GB otherwise.
            info.totalExpectedBytes = manifests.values.sumOf { if (verify) it.size else manifestDownloadBytes(it) }
            // When the coordinator's active record for the app is already DOWNLOADING, no slot is
            // requested and the run goes straight on.
            if (ActiveDownloadRecordLookup(appId)()?.status != DownloadCoordinator.DOWNLOADING) {
                when (
                    requestDownloadSlot(
                        appId,
                        taskType,
                        targetDepotIds,
                        dlcIds,
                        dir,
                        info.totalExpectedBytes,
                    )
                ) {
                    is DownloadCoordinator.Decision.Rejected -> {
                        // On rejection the conflict is reported and the job removed, but
                        // remove(key, value) only drops the entry if it still holds this
                        // DownloadInfo.
                        rejectConflictingDownloadRequest(this)
                        info.isActive = false
                        downloadJobs.remove(appId, info)
                        return
                    }
                    is DownloadCoordinator.Decision.Queued -> {
                        // A queued job goes inactive and this coroutine ends; the entry stays in
                        // downloadJobs, and notifyDownloadStopped cancels its job.
                        info.isActive = false
                        return
                    }
                    is DownloadCoordinator.Decision.Start -> {}
                }
            }
            // A folder that can neither be found nor created ends the run through the generic
            // catch below, which marks it FAILED and notifies the coordinator.
            if (!File(dir).isDirectory && !File(dir).mkdirs()) {
                showDownloadDirFailedToast()
                throw DownloadFailedException("Could not create $dir")
            }
            // The downloading record holds the DLC ids for a later UPDATE or VERIFY; the complete
            // marker is removed before the in-progress marker is added, so
            // tryRecoverInstalledAppInfo never takes a half-written folder for a finished one.
            insertDownloadingAppInfo(appId, dlcIds)
            updateAppInstallDir(app, dir)
            MarkerUtils.removeMarker(dir, Marker.DOWNLOAD_COMPLETE_MARKER)
            MarkerUtils.addMarker(dir, Marker.DOWNLOAD_IN_PROGRESS_MARKER)
            info.updateStatus(if (verify) DownloadPhase.VERIFYING else DownloadPhase.DOWNLOADING)
            // ids and gids are parallel arrays: gids[i] is the manifest of depot ids[i].
            val ids = manifests.keys.toIntArray()
            val gids = ids.map { manifests.getValue(it).gid }.toLongArray()
            // Up to MAX_RETRIES attempts; the session is read again on each, so a reconnect
            // between attempts is used, and a missing session fails the run at once.
            for (attempt in 1..MAX_RETRIES) {
                val session = wnSession ?: throw DownloadFailedException("Steam is not connected")
                try {
                    // WnProgressListener resumes this continuation when the native download ends;
                    // cancellation hands the session to CancelWnDownload on the service scope.
                    suspendCancellableCoroutine { cont ->
                        cont.invokeOnCancellation(CancelWnDownload(scope, session))
                        session.downloadDepots(
                            appId, ids, gids, dir, verify,
                            WnProgressListener(
                                info,
                                ConcurrentHashMap(),
                                AtomicLong(0L),
                                AtomicLong(0L),
                                appId,
                                cont,
                                appId,
                            ),
                        )
                    }
                    break
                } catch (e: WnDownloadTransientException) {
                    // The last transient failure becomes a DownloadFailedException; earlier ones
                    // toast the next attempt number and wait RETRY_DELAY_MS times the attempt, 1 s
                    // after the first and 2 s after the second.
                    if (attempt == MAX_RETRIES) throw DownloadFailedException(e.message ?: "download failed")
                    DownloadRetryToast(attempt + 1, MAX_RETRIES).show()
                    delay(RETRY_DELAY_MS * attempt)
                }
            }
            // Every depot must have left its "<depot>_<gid>.manifest" file; the ids of depots that
            // did not are collected as strings.
            val missing = manifests
                .filter { (id, m) -> !File(dir, ".DepotDownloader/${id}_${m.gid}.manifest").isFile }
                .map { "${it.key}" }
            // An incomplete download is reported through notifyDownloadIncomplete and returns,
            // leaving the in-progress marker and the downloading record as they are.
            if (missing.isNotEmpty()) {
                info.isActive = false
                info.updateStatus(DownloadPhase.FAILED)
                notifyDownloadIncomplete(appId, missing)
                return
            }
            // Installed depots are read from the manifest files on disk, so depots from earlier
            // installs in the same folder count too.
            val installed = readInstalledDepotManifestIds(dir).keys.toList()
            // dlcDepots receives the DLC app ids used for this run, the same list
            // resolveInstalledDlcIdsForUpdateOrVerify reads back.
            appInfoDao.insert(AppInfo(appId, isDownloaded = true, downloadedDepots = installed, dlcDepots = dlcIds))
            downloadingAppInfoDao.deleteApp(appId)
            MarkerUtils.removeMarker(dir, Marker.DOWNLOAD_IN_PROGRESS_MARKER)
            MarkerUtils.addMarker(dir, Marker.DOWNLOAD_COMPLETE_MARKER)
            info.isActive = false
            info.updateStatus(DownloadPhase.COMPLETE)
            // The progress save is throttled: the final byte count is saved with the completion.
            val (doneBytes, totalBytes) = info.displayBytesProgress
            DownloadCoordinator.updateProgress("STEAM", appId.toString(), doneBytes, totalBytes)
            DownloadCoordinator.notifyFinished("STEAM", appId.toString(), DownloadCoordinator.COMPLETE)
            // Removed only if the map still maps the app to this same DownloadInfo.
            downloadJobs.remove(appId, info)
        } catch (e: CancellationException) {
            // Paused or cancelled through the queue, which has already recorded it.
            info.isActive = false
            // Rethrown so cancellation keeps propagating; nothing is sent to the coordinator here.
            throw e
        } catch (e: Exception) {
            // Any other failure, DownloadFailedException included, lands here; the entry stays in
            // downloadJobs, inactive, until removeDownloadJob drops it.
            Timber.e(e, "Steam download of $appId failed")
            info.isActive = false
            info.updateStatus(DownloadPhase.FAILED, e.message)
            DownloadCoordinator.notifyFinished("STEAM", appId.toString(), DownloadCoordinator.FAILED, e.message)
        }
    }

    /** The Steam update of an app, as found by [checkForAppUpdate]. */
    data class SteamUpdateInfo(
        val hasUpdate: Boolean = false,
        val downloadSize: Long = 0L,
        val depotIds: List<Int> = emptyList(),
        val message: String? = null,
    )

    /** Bytes an install of the chosen depots takes on disk and over the network. */
    data class ManifestSizes(
        val installSize: Long = 0L,
        val downloadSize: Long = 0L,
    )

    /** Whether the cloud saves differ from the local ones, and the newest cloud file's time. */
    data class CloudConflictSnapshot(
        val contentMismatch: Boolean,
        val latestRemoteTimestamp: Long?,
    )

    companion object {
        /** Progress and end of the cloud sync before a launch. */
        interface CloudSyncCallback {
            fun onProgress(msg: String, progress: Float)

            fun onComplete(success: Boolean, message: String)
        }

        /**
         * Shared by download retries and deleteRecursivelyWithRetries.
         */
        private const val MAX_RETRIES = 3
        /**
         * Base delay: downloads wait this times the attempt, handoff polling waits half of it and
         * delete retries a fifth, 200 ms.
         */
        private const val RETRY_DELAY_MS = 1_000L

        /**
         * Set in onCreate and cleared in onDestroy; null means the service is not running.
         */
        @Volatile
        var instance: SteamService? = null
            private set

        @JvmName("getServiceInstance")
        fun getInstance(): SteamService? = instance

        /**
         * Assigned only after a successful connect; logOut and onDestroy disconnect and clear it.
         */
        @Volatile
        var wnSession: WnSteamSession? = null
            private set

        /**
         * Written only through setLoggedIn, together with isLoggedIn.
         */
        internal val _isLoggedInFlow = MutableStateFlow(false)
        val isLoggedInFlow: StateFlow<Boolean> = _isLoggedInFlow.asStateFlow()

        @Volatile
        var isConnected: Boolean = false
            private set

        @Volatile
        var isLoggedIn: Boolean = false
            private set

        /**
         * True from the start of onDestroy until the next onCreate.
         */
        @Volatile
        var isStopping: Boolean = false
            private set

        /**
         * True only while logOut runs; the finally block resets it even when the cleanup throws.
         */
        @Volatile
        var isLoggingOut: Boolean = false
            private set

        /**
         * One entry per app id; startDownload refuses a second job while the existing one is
         * active and replaces an inactive one.
         */
        val downloadJobs = ConcurrentHashMap<Int, DownloadInfo>()
        val workshopInstallsInFlight: MutableSet<Long> = ConcurrentHashMap.newKeySet()

        /**
         * Writes the flag and the flow together so both always agree.
         */
        private fun setLoggedIn(value: Boolean) {
            isLoggedIn = value
            _isLoggedInFlow.value = value
        }

        /**
         * True whenever a non-empty refresh token is stored; the token is not checked against
         * Steam.
         */
        fun hasStoredCredentials(ctx: Context): Boolean = PrefManager.refreshToken.isNotEmpty()

        /**
         * Android calls onCreate only when the service is not yet running, so repeated starts do
         * not reconnect.
         */
        fun start(ctx: Context) {
            ctx.startService(Intent(ctx, SteamService::class.java))
        }

        /** Runs [block] on the logged-on session; null when there is none. */
        suspend fun <T> withWnSession(block: suspend WnSteamSession.(WnSteamSession) -> T): T? {
            // Only a session whose sessionState() returns 3 is used; otherwise the result is null,
            // which callers cannot tell apart from a block that itself returned null.
            val session = wnSession?.takeIf { it.sessionState() == 3 } ?: return null
            return session.block(session)
        }

        /**
         * The JVM name avoids a clash between this property's getter and the getUserSteamId()
         * function, which would share one signature.
         */
        @get:JvmName("userSteamIdOrNull")
        val userSteamId: SteamId? get() = getUserSteamId()

        /**
         * An id of 0 from the session is treated as no signed-in user.
         */
        fun getUserSteamId(): SteamId? =
            wnSession?.let(::requestUserPersonaSelfSid)?.takeIf { it != 0L }?.let(::SteamId)

        /**
         * Sign-in with name and password (a stand-in of Steam's: see WnSteamSession). On success
         * stores the refresh token and ids, clears another account's caches, and logs on.
         */
        suspend fun login(accountName: String, password: String): WnAuthResult {
            // Needs the running service; an existing session is reused, otherwise a new connection
            // is made.
            val svc = instance ?: return WnAuthResult(false, accountName, message = "Steam service is not running")
            val session = wnSession
                ?: svc.connect()
                ?: return WnAuthResult(false, accountName, message = "Could not reach Steam")
            // Suspends until AuthResultCallback delivers the result; cancelling the wait passes
            // the session to CancelLoginHandler.
            val result = suspendCancellableCoroutine { cont ->
                cont.invokeOnCancellation(CancelLoginHandler(session))
                session.beginAuth(accountName, password, AuthResultCallback(cont))
            }
            if (!result.success) {
                PluviaApp.events.emit(SteamEvent.LogonEnded(accountName, LoginResult.Failed, result.message))
                return result
            }
            val previous = PrefManager.steamUserSteamId64
            // When a different account was signed in before, its caches are cleared before the new
            // account's token and ids are stored.
            if (previous != 0L && previous != result.steamId64) clearAccountSwitchCaches(svc)
            PrefManager.refreshToken = result.refreshToken
            PrefManager.steamUserName = result.accountName
            PrefManager.steamUserSteamId64 = result.steamId64
            // The account id is the low 32 bits of the 64-bit id: 4294967301, that is 2^32 + 5,
            // gives 5.
            PrefManager.steamUserAccountId = (result.steamId64 and 0xffff_ffffL).toInt()
            // The timeout watch is launched on the service scope before logOn, so it runs
            // alongside the logon.
            svc.scope.launch { logonTimeoutWatch(session, result) }
            // logOn reads the refresh token just stored in PrefManager.
            svc.logOn(session, result.accountName)
            return result
        }

        /** Signs out: goes offline, forgets the account and wipes its cached data. */
        suspend fun logOut() {
            isLoggingOut = true
            try {
                val svc = instance
                // Called on a new IO scope, not the service scope, before the session is
                // disconnected.
                CoroutineScope(Dispatchers.IO).setOfflinePersonaState()
                wnSession?.disconnect()
                wnSession = null
                isConnected = false
                setLoggedIn(false)
                // With the token cleared, the next connectAndLogon returns false after connecting.
                PrefManager.refreshToken = ""
                PrefManager.steamUserName = ""
                PrefManager.steamUserSteamId64 = 0L
                PrefManager.steamUserAccountId = 0
                // The ticket, database and cloud caches are cleared only when the service was
                // running when logOut began.
                if (svc != null) {
                    runLogOutTicketCleanup(svc)
                    clearDatabase(svc)
                    clearCloudSyncCaches(svc)
                }
            } finally {
                isLoggingOut = false
            }
        }

        /**
         * Falls back to the database instance obtained without a context; any failure there gives
         * null.
         */
        private fun database(): PluviaDatabase? =
            instance?.db ?: runCatching { PluviaDatabase.getInstance() }.getOrNull()

        /**
         * Blocks the calling thread until the lookup finishes.
         */
        fun getAppInfoOf(appId: Int): SteamApp? = runBlocking { AppInfoLookup(appId)(this) }

        suspend fun getInstalledApp(appId: Int): AppInfo? = database()?.appInfoDao()?.getInstalledApp(appId)

        fun isAppInstalled(appId: Int): Boolean = runBlocking { getInstalledApp(appId)?.isDownloaded == true }

        fun getDefaultAppInstallPath(): String {
            // Uses the service's files directory, or the application's when the service is not
            // running; with neither it throws.
            val ctx = instance ?: PluviaApp.getInstance() ?: error("no context")
            return File(ctx.filesDir, "Steam/steamapps/common").path
        }

        /** The install folder: the one the last download used, else the app's folder name under the default path. */
        fun getAppDirPath(appId: Int): String {
            val dir = getAppInfoOf(appId)?.installDir.orEmpty()
            // An absolute installDir is used as it is; a relative one is joined under the default
            // path, and an empty one becomes the app id, so app 440 with no folder name maps to
            // ".../steamapps/common/440".
            return if (dir.startsWith("/")) {
                dir
            } else {
                File(getDefaultAppInstallPath(), dir.ifEmpty { appId.toString() }).path
            }
        }

        /** The executable the app's launch config names, relative to its install folder; "" when none. */
        fun getInstalledExe(appId: Int): String {
            val config = getAppInfoOf(appId)?.config.orEmpty()
            if (config.isEmpty()) return ""
            // Reads the first launch entry's executable, the shape parseApp writes into config.
            return JSONObject(config).optJSONArray("launch")?.optJSONObject(0)?.optString("executable").orEmpty()
        }

        internal fun depotsOf(app: SteamApp): Map<Int, DepotInfo> {
            // An app without depot JSON has no depots.
            if (app.depots.isBlank()) return emptyMap()
            val json = JSONObject(app.depots)
            return json.keys().asSequence().mapNotNull { key ->
                val id = key.toIntOrNull() ?: return@mapNotNull null
                val d = json.getJSONObject(key)
                val m = d.optJSONObject("manifests") ?: JSONObject()
                val manifests = m.keys().asSequence().associateWith { branch ->
                    val mi = m.getJSONObject(branch)
                    // A manifest without a gid, or with a non-numeric one, makes the whole call
                    // throw.
                    ManifestInfo(branch, mi.getString("gid").toLong(), mi.optLong("size"), mi.optLong("download"))
                }
                // A depot without its own dlcappid inherits the app's dlcForAppId.
                id to DepotInfo(id, d.optInt("dlcappid", app.dlcForAppId), d.optString("language"), manifests)
            }.toMap()
        }

        /**
         * The depots an install of [appId] with [dlcIds] writes: the base game's and those of the
         * owned DLCs chosen, in [language] or for all languages, that have a manifest.
         */
        suspend fun getSelectedDownloadDepots(
            appId: Int,
            dlcIds: List<Int>,
            language: String,
            branch: String,
        ): Map<Int, DepotInfo> {
            val svc = instance ?: return emptyMap()
            val app = svc.appDao.findApp(appId) ?: return emptyMap()
            val all = depotsOf(app).toMutableMap()
            for (dlcId in dlcIds) {
                // DLCs the account does not own are skipped.
                if (!svc.ownsDlc(dlcId)) continue
                svc.findDlcApp(dlcId)?.let { dlc ->
                    depotsOf(dlc).forEach { (id, d) -> all[id] = d.copy(dlcAppId = dlcId) }
                }
            }
            // Keeps depots of the base game, of the app itself or of a chosen DLC, in the given
            // language or with none, and only if they have a manifest for the branch or public.
            return all.filterValues { d ->
                (d.dlcAppId == 0 || d.dlcAppId == appId || d.dlcAppId in dlcIds) &&
                    (d.language.isEmpty() || d.language == language) &&
                    resolveDepotManifestInfo(d, branch) != null
            }
        }

        /**
         * Prefers the install record's dlcDepots, then the unfinished download's dlcAppIds, else
         * an empty list.
         */
        suspend fun resolveInstalledDlcIdsForUpdateOrVerify(appId: Int): List<Int> =
            getInstalledApp(appId)?.dlcDepots
                ?: kotlinx.coroutines.coroutineScope { DownloadingAppInfoLookup(appId)(this) }?.dlcAppIds
                ?: emptyList()

        /** Manifest id per depot, from the `<depot>_<gid>.manifest` files a download leaves. */
        fun readInstalledDepotManifestIds(installDir: String): Map<Int, Long> =
            File(installDir, ".DepotDownloader").listFiles { f -> f.name.endsWith(".manifest") }.orEmpty()
                .mapNotNull { f ->
                    val parts = f.name.removeSuffix(".manifest").split('_')
                    // A file named "100_200.manifest" gives depot 100 with gid 200; names without
                    // both numbers are skipped.
                    val depot = parts.getOrNull(0)?.toIntOrNull()
                    val gid = parts.getOrNull(1)?.toLongOrNull()
                    if (depot != null && gid != null) depot to gid else null
                }.toMap()

        /**
         * Falls back to the public branch when the requested one has no manifest.
         */
        fun resolveDepotManifestInfo(depot: DepotInfo, branch: String): ManifestInfo? =
            depot.manifests[branch] ?: depot.manifests["public"]

        /**
         * Uses the manifest's download bytes when positive, else its full size.
         */
        fun manifestDownloadBytes(manifest: ManifestInfo): Long =
            if (manifest.download > 0) manifest.download else manifest.size

        /** The app's current product info from Steam, or null when it cannot be had. */
        suspend fun fetchLatestSteamAppInfo(appId: Int): SteamApp? = withWnSession { s ->
            val tokens = JSONObject(s.fetchPicsAccessTokens(listOf(appId))).optJSONObject("apps") ?: JSONObject()
            val tokenMap = HashMap<Int, Long>().apply {
                // A token of 0 is treated as no token, so the request goes without one.
                tokens.optLong("$appId").takeIf { it != 0L }?.let { put(appId, it) }
            }
            // Only the first product-info entry is parsed; an empty answer gives null.
            JSONArray(s.fetchPicsProductInfo(listOf(appId), tokenMap)).optJSONObject(0)?.let(::parseApp)
        }

        /** Stores fresh product info, keeping the folder the app was installed to. */
        suspend fun persistLatestSteamAppInfo(appId: Int, app: SteamApp) {
            val svc = instance ?: return
            val old = svc.appDao.findApp(appId)
            // Only an absolute install folder, and the old row's packageId, carry over; a relative
            // one is replaced by the fresh installDir.
            val keep = old?.installDir?.takeIf { it.startsWith("/") }
            svc.saveSteamApps(listOf(if (keep != null) app.copy(installDir = keep, packageId = old.packageId) else app))
        }

        /** A product info entry (see WnSteamSession) as an app row. */
        internal fun parseApp(o: JSONObject): SteamApp {
            val dlcs = o.optJSONArray("dlcappids")
            return SteamApp(
                id = o.getInt("appid"),
                name = o.optString("name"),
                type = runCatching { AppType.valueOf(o.optString("type")) }.getOrDefault(AppType.invalid),
                receivedPics = true,
                lastChangeNumber = o.optLong("changenumber"),
                depots = o.optJSONObject("depots")?.toString().orEmpty(),
                installDir = o.optString("installdir"),
                dlcAppIds = (0 until (dlcs?.length() ?: 0)).map { dlcs!!.getInt(it) },
                dlcForAppId = o.optInt("dlc_for"),
                config = o.optString("executable").takeIf { it.isNotEmpty() }
                    ?.let { JSONObject().put("launch", JSONArray().put(JSONObject().put("executable", it))).toString() }
                    .orEmpty(),
            )
        }

        suspend fun refreshOwnedGamesFromServer(): Int =
            com.caltania.cmod.feature.stores.steam.service.refreshOwnedGamesFromServer()

        suspend fun checkForAppUpdate(appId: Int): SteamUpdateInfo =
            com.caltania.cmod.feature.stores.steam.service.checkForAppUpdate(appId, "public")

        /**
         * isUpdateOrVerify selects UPDATE; there is no verify through this path.
         */
        fun downloadApp(
            appId: Int,
            dlcAppIds: List<Int>,
            isUpdateOrVerify: Boolean = false,
            customInstallPath: String = "",
        ): DownloadInfo? = startDownload(
            appId,
            dlcAppIds,
            if (isUpdateOrVerify) "UPDATE" else "DOWNLOAD",
            null,
            customInstallPath,
        )

        /** An update of [appId]: of the depots [depotIds] names, or of every installed depot. */
        fun downloadAppForUpdate(appId: Int, depotIds: List<Int>): DownloadInfo? =
            startDownload(appId, emptyList(), "UPDATE", depotIds.toSet(), "")

        /**
         * A verify covers the installed DLC list, which runDownload resolves itself.
         */
        fun downloadAppForVerify(appId: Int): DownloadInfo? = startDownload(appId, emptyList(), "VERIFY", null, "")

        private fun startDownload(
            appId: Int,
            dlcAppIds: List<Int>,
            taskType: String,
            targetDepotIds: Set<Int>?,
            customInstallPath: String,
        ): DownloadInfo? {
            val svc = instance ?: return null
            // With an active job for the app, a conflict notice is launched and the existing
            // DownloadInfo returned; no second job starts.
            downloadJobs[appId]?.takeIf { it.isActive }?.let {
                svc.scope.launch { rejectConflictingDownloadRequest(svc) }
                return it
            }
            // No app row means no download and a null result.
            val app = getAppInfoOf(appId) ?: return null
            val dir = customInstallPath.ifEmpty { getAppDirPath(appId) }
            // The app id heads the id list, followed by the chosen DLC ids.
            val info = DownloadInfo(1, appId, CopyOnWriteArrayList(listOf(appId) + dlcAppIds))
            // Registered before the job is launched so later calls find this entry.
            downloadJobs[appId] = info
            info.downloadJob = svc.scope.launch { svc.runDownload(info, app, dlcAppIds, taskType, targetDepotIds, dir) }
            return info
        }

        /** A queued job that never started was paused: its waiting coroutine ends. */
        fun notifyDownloadStopped(appId: Int) {
            // Cancelling the job runs runDownload's cancellation branch, which marks the info
            // inactive.
            downloadJobs[appId]?.downloadJob?.cancel()
        }

        /** Drops a finished job; [clearResumeState] also forgets what it was installing. */
        suspend fun removeDownloadJob(appId: Int, clearResumeState: Boolean) {
            // Removes the entry whatever its state.
            downloadJobs.remove(appId)
            if (clearResumeState) clearFailedResumeState(appId)
        }

        /** Folders a Steam cleanup must never delete: the install root and its parents. */
        fun steamProtectedInstallRoots(): List<String> {
            // The common folder and its two parents, steamapps and Steam, under the files
            // directory.
            val common = File(getDefaultAppInstallPath())
            return listOfNotNull(common.path, common.parentFile?.path, common.parentFile?.parentFile?.path)
        }

        suspend fun deleteRecursivelyWithRetries(dir: File) {
            // Up to three tries 200 ms apart; when all fail it only logs a warning.
            repeat(MAX_RETRIES) {
                if (dir.deleteRecursively()) return
                delay(RETRY_DELAY_MS / 5)
            }
            Timber.w("Could not delete $dir")
        }

        /** A cancelled update leaves the files it wrote; the folder is no longer marked in progress. */
        suspend fun cleanupCancelledUpdate(installPath: String) {
            MarkerUtils.removeMarker(installPath, Marker.DOWNLOAD_IN_PROGRESS_MARKER)
        }

        /** Deletes the app's folder and install records, then reports on the main thread. */
        fun uninstallApp(appId: Int, onDone: (Boolean) -> Unit) {
            // Without the service, onDone(false) runs at once on the calling thread.
            val svc = instance ?: return onDone(false)
            svc.scope.launch {
                val dir = getAppDirPath(appId)
                val check = StoreInstallPathSafety.checkInstallDirDelete(svc, dir, steamProtectedInstallRoots())
                // Deletion needs the safety check to allow it; a folder that no longer exists
                // counts as success.
                val ok = check.allowed && (!File(dir).exists() || File(dir).deleteRecursively())
                if (ok) {
                    deleteAppInfo(appId)
                    svc.downloadingAppInfoDao.deleteApp(appId)
                    // installDir is reset to the bare folder name, so getAppDirPath maps a later
                    // install back under the default path.
                    svc.appDao.findApp(appId)?.let { svc.appDao.update(it.copy(installDir = File(dir).name)) }
                } else {
                    Timber.e("Uninstall of $appId refused or failed: ${check.reason}")
                }
                // The callback always runs on the main thread, on success and on failure.
                withContext(Dispatchers.Main) { onDone(ok) }
            }
        }

        /** Records as installed an app whose folder holds a finished download; null when it does not. */
        suspend fun tryRecoverInstalledAppInfo(appId: Int): AppInfo? {
            val svc = instance ?: return null
            val dir = getAppDirPath(appId)
            // A folder counts as finished only with the complete marker and without the
            // in-progress marker.
            if (!MarkerUtils.hasMarker(dir, Marker.DOWNLOAD_COMPLETE_MARKER) ||
                MarkerUtils.hasMarker(dir, Marker.DOWNLOAD_IN_PROGRESS_MARKER)
            ) return null
            val depots = readInstalledDepotManifestIds(dir).keys.toList()
            val app = svc.appDao.findApp(appId) ?: return null
            // A DLC counts as installed when a depot of its own, or one the game lists for it, is on disk.
            val dlcs = (
                depotsOf(app).filterKeys { it in depots }.values.map { it.dlcAppId }.filter { it != 0 && it != appId } +
                    app.dlcAppIds.filter { id ->
                        svc.appDao.findApp(id)?.let { dlc -> depotsOf(dlc).keys.any { it in depots } } == true
                    }
                ).distinct()
            return AppInfo(appId, isDownloaded = true, downloadedDepots = depots, dlcDepots = dlcs)
                .also { svc.appInfoDao.insert(it) }
        }

        fun maybeRepairInstalledMetadataOnStartup(ctx: Context) {
            val db = PluviaDatabase.getInstance(ctx)
            CoroutineScope(Dispatchers.IO).launch {
                // Repairs only when the database already knows at least one app.
                if (knownAppCount(db) > 0) {
                    Timber.i("Repaired ${repairInstalledMetadataFromDisk()} Steam install record(s)")
                }
            }
        }

        suspend fun getSelectableDlcAppsOf(appId: Int): List<SteamApp> {
            val svc = instance ?: return emptyList()
            // Only DLCs the account owns are offered.
            return kotlinx.coroutines.coroutineScope { DownloadableDlcAppsLookup(appId)(this) }.orEmpty()
                .filter { svc.ownsDlc(it.id) }
        }

        suspend fun getInstalledDlcDepotsOf(appId: Int): List<Int>? = getInstalledApp(appId)?.dlcDepots

        suspend fun getOwnedAppDlc(appId: Int): Map<Int, DepotInfo>? {
            val svc = instance ?: return null
            val app = svc.appDao.findApp(appId) ?: return null
            // Depots that belong to an owned DLC, keyed by depot id.
            return depotsOf(app).filterValues {
                it.dlcAppId != 0 && svc.ownsDlc(it.dlcAppId)
            }
        }

        private fun sizesOf(depots: Collection<DepotInfo>): ManifestSizes {
            // Depots without a public-branch manifest add nothing to either sum.
            val manifests = depots.mapNotNull { resolveDepotManifestInfo(it, "public") }
            return ManifestSizes(manifests.sumOf { it.size }, manifests.sumOf { manifestDownloadBytes(it) })
        }

        /**
         * Only the chosen DLC's own depots are summed, not the base game's.
         */
        suspend fun getDlcOnlyManifestSizes(appId: Int, dlcAppId: Int): ManifestSizes =
            sizesOf(
                getSelectedDownloadDepots(appId, listOf(dlcAppId), PrefManager.containerLanguage, "public")
                    .values
                    .filter { it.dlcAppId == dlcAppId },
            )

        suspend fun getInstallableSelectedManifestSizes(
            appId: Int,
            selectedDlcIds: List<Int> = emptyList(),
        ): ManifestSizes =
            sizesOf(getSelectedDownloadDepots(appId, selectedDlcIds, PrefManager.containerLanguage, "public").values)

        /** Sets the user's own persona state on Steam, then reads it back into [localPersona]. */
        suspend fun setPersonaState(state: EPersonaState) {
            // Stored first, since PersonaStateSync runs next and the read-back follows.
            PrefManager.personaState = state.code()
            PersonaStateSync().run()
            requestUserPersona()
        }

        /** Reads the user's own persona into [localPersona]. */
        suspend fun requestUserPersona() {
            with(RequestUserPersonaLambda()) { kotlinx.coroutines.coroutineScope { this.requestUserPersona() } }
        }

        /** The app's achievements, from its schema and the user's stats; the schema is kept in [dirPath]. */
        suspend fun loadAchievements(appId: Int, dirPath: String): List<Achievement> {
            // A missing schema gives no achievements; the schema file is then written, which
            // throws if dirPath does not exist.
            val schema = withWnSession { AchievementSchemaLoader(appId)(it) } ?: return emptyList()
            File(dirPath, "UserGameStatsSchema_$appId.bin").writeBytes(schema)
            // Without stats every stat reads as 0 through optInt.
            val stats = JSONObject(withWnSession { it.getUserStats(appId, it.steamId) } ?: "{}")
            return Achievement.fromSchema(schema) { statId -> stats.optInt("$statId") }
        }

        suspend fun installWorkshopItem(
            appId: Int,
            publishedFileId: Long,
            manifestId: Long,
            title: String,
            fileSizeBytes: Long,
            timeUpdated: Long,
            previewUrl: String,
        ): Boolean = runWorkshopInstall(
            manifestId,
            publishedFileId,
            appId,
            previewUrl,
            title,
            fileSizeBytes,
            timeUpdated,
        )

        fun setChatServiceEnabled(ctx: Context, enabled: Boolean) {
            PrefManager.chatServiceEnabled = enabled
            // Runs on a new IO scope, not tied to the service.
            CoroutineScope(Dispatchers.IO).launch { PersonaStateSync().run() }
        }

        /** This device's id towards Steam, from its machine name. */
        internal fun clientId(context: Context): Long =
            SteamUtils.getMachineName(context).hashCode().toLong() and 0xffff_ffffL

        /** Saves a workshop item's preview image. */
        suspend fun downloadWorkshopPreview(url: String, dest: File) = withContext(Dispatchers.IO) {
            // Creates the target's parent folders first; the stream is copied whole and both
            // streams closed.
            dest.parentFile?.mkdirs()
            java.net.URL(url).openStream().use { input -> dest.outputStream().use { input.copyTo(it) } }
        }

        suspend fun kickPlayingSessionIfReady(onlyGame: Boolean): Boolean = runKickPlayingSessionIfReady(onlyGame)

        // --- Launch preparation of the client state -----------------------------------------

        /** Readies the Steam client state a launch of [appId] reads: apps, tickets, DLCs, depots, cloud. */
        suspend fun prepareLibSteamClientForLaunch(appId: Int) {
            val svc = instance ?: return
            // Null when there is no logged-on session.
            val session = withWnSession { PrepareLibSteamClientForLaunchSession()(it) }
            val owned = PrimeLibSteamClientLaunchStateOwnedIds(svc)()
            val installed = PrimeLibSteamClientLaunchStateInstalledIds(svc)()
            val app = PrimeLibSteamClientLaunchStateApp(svc, appId)()
            // Owned and installed app lists are pushed before the install folder.
            WnLibSteamClient.setOwnedApps(owned.toIntArray())
            WnLibSteamClient.setInstalledApps(installed.toIntArray())
            if (app != null) WnLibSteamClient.setAppInstallDir(appId, getAppDirPath(appId))
            // The checks receive true only when both a session and the app row were found.
            PrepareLibSteamClientForLaunchChecks(appId, session != null && app != null)()
        }

        suspend fun prefetchOwnershipTicketForLibSteamClient(appId: Int): Boolean {
            val dlcs = getInstalledDlcDepotsOf(appId).orEmpty().toIntArray()
            // The ticket's DLC list is passed to WnLibSteamClient only when the prefetch
            // succeeded.
            return prefetchOwnershipTicket(appId, dlcs).also {
                if (it) WnLibSteamClient.setOwnershipTicket(appId, dlcs)
            }
        }

        suspend fun pushAppDlcsToLibSteamClient(appId: Int) {
            // An app without an install record pushes an empty DLC list.
            WnLibSteamClient.setAppDlcs(appId, getInstalledDlcDepotsOf(appId).orEmpty().toIntArray())
        }

        fun pushAppInstalledDepotsToLibSteamClient(appId: Int) {
            // Depot ids come from the manifest files in the app's current install folder.
            WnLibSteamClient.setInstalledDepots(
                appId,
                readInstalledDepotManifestIds(getAppDirPath(appId)).keys.toIntArray(),
            )
        }

        suspend fun pushCloudStateToLibSteamClient(appId: Int) {
            // Throws when there is no logged-on session.
            val list = withWnSession { it.getCloudFileList(appId) }
                ?: error("No Steam session for the cloud state of $appId")
            WnLibSteamClient.setCloudState(appId, list)
        }

        suspend fun refreshCloudQuotaForLibSteamClient() {
            // The first two values of the quota result are passed in order.
            val quota = withWnSession { refreshCloudQuota(it) } ?: error("No Steam session for the cloud quota")
            WnLibSteamClient.setCloudQuota(quota[0], quota[1])
        }

        /**
         * Tells Steam the app is launching here, then runs the cloud sync before the launch
         * (SteamCloudSyncHelper.syncBeforeLaunch) and reports what it did (nothing when offline).
         */
        fun beginLaunchApp(
            appId: Int,
            scope: CoroutineScope,
            ignorePendingOperations: Boolean,
            preferredSave: SaveLocation,
            prefixToPath: (String) -> String,
            isOffline: Boolean,
            onProgress: (String, Float) -> Unit,
        ): Deferred<PostSyncInfo> = scope.async(Dispatchers.IO) {
            // Offline launches return an empty PostSyncInfo without contacting Steam.
            if (isOffline) return@async PostSyncInfo()
            val svc = instance ?: error("Steam service is not running")
            onProgress("Signalling launch to Steam", 0f)
            // A null from withWnSession means no logged-on session and fails the launch; errors
            // raised here surface through the Deferred's await.
            val pending = withWnSession {
                PendingRemoteOperations(appId, clientId(svc), svc, ignorePendingOperations)(it)
            }
                ?: error("Steam is not connected")
            // Pending operations from another device stop the launch unless the caller chose to
            // ignore them.
            if (pending.isNotEmpty() && !ignorePendingOperations) {
                error("Another device has pending operations for $appId")
            }
            onProgress("Signalling launch to Steam", 1f)
            // The cloud sync's result is the Deferred's value.
            SteamCloudSyncHelper.syncBeforeLaunch(svc, appId, preferredSave, prefixToPath)
        }
    }

    /** A signed-in account's id. */
    data class SteamId(val steamId64: Long) {
        /**
         * The low 32 bits of the 64-bit id.
         */
        val accountID: Long get() = steamId64 and 0xffff_ffffL

        fun convertToUInt64(): Long = steamId64
    }
}

/** The ints of a JSON array; null and empty both give an empty list. */
internal fun JSONArray?.toIntList(): List<Int> {
    // Null and empty arrays both give an empty list; any element that is not an int makes getInt
    // throw.
    if (this == null || length() == 0) return emptyList()
    return (0 until length()).map { i -> getInt(i) }
}
