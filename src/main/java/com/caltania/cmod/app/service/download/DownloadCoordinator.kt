package com.caltania.cmod.app.service.download

import com.caltania.cmod.app.db.download.DownloadRecord
import com.caltania.cmod.app.db.download.DownloadRecordDao
import com.caltania.cmod.app.service.DownloadService
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The one download queue of all stores. Each download is a [DownloadRecord] keyed by store and
 * game id; at most [MAX_ACTIVE] run at a time and the rest wait as QUEUED, oldest first. A store
 * registers a [Dispatcher] that starts, pauses and cancels its own transfers. Records outlive the
 * process, so the queue is restored at the next start.
 */
object DownloadCoordinator {
    const val MAX_ACTIVE = 1

    const val QUEUED = "QUEUED"
    const val DOWNLOADING = "DOWNLOADING"
    const val PAUSED = "PAUSED"
    const val COMPLETE = "COMPLETE"
    const val CANCELLED = "CANCELLED"
    const val FAILED = "FAILED"

    /** What the requesting store does next. */
    sealed interface Decision {
        val record: DownloadRecord

        /** A slot is free: the caller starts the transfer now. */
        data class Start(override val record: DownloadRecord) : Decision

        /** Every slot is taken: the store's dispatcher starts it when one frees. */
        data class Queued(override val record: DownloadRecord) : Decision

        /** The game already has a queued or running download; nothing was added. */
        data class Rejected(override val record: DownloadRecord) : Decision
    }

    /** A store's side of the queue. Calls come from the coordinator, never on the main thread. */
    interface Dispatcher {
        fun startQueued(record: DownloadRecord)

        fun isTransferActive(record: DownloadRecord): Boolean

        fun pauseRunning(record: DownloadRecord)

        fun cancelRunning(record: DownloadRecord)
    }

    private lateinit var dao: DownloadRecordDao
    private val dispatchers = ConcurrentHashMap<String, Dispatcher>()
    private val mutex = Mutex()
    private var restored = false
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Called at every process start; the queue is restored on its first use after it. */
    fun init(dao: DownloadRecordDao) {
        this.dao = dao
        restored = false
    }

    /** Registers a store's side of the queue and starts what already waits for it. */
    fun registerDispatcher(store: String, dispatcher: Dispatcher) {
        dispatchers[store] = dispatcher
        if (::dao.isInitialized) scope.launch { update { promote() } }
    }

    suspend fun requestSlot(
        store: String,
        id: String,
        name: String,
        iconUrl: String = "",
        installDir: String,
        appKey: String = "",
        language: String? = null,
        downloadTaskType: String = "DOWNLOAD",
        requiredBytes: Long = 0L,
    ): Decision = update {
        val existing = dao.findByStoreGame(store, id)
        if (existing != null && (existing.status == QUEUED || existing.status == DOWNLOADING)) {
            return@update Decision.Rejected(existing)
        }
        val now = System.currentTimeMillis()
        // A download that waits keeps its place: a new one starts only when none waits.
        val start = dao.countByStatus(QUEUED) == 0 && dao.countByStatus(DOWNLOADING) < MAX_ACTIVE
        val fresh = DownloadRecord(
            id = existing?.id ?: 0L,
            store = store,
            storeGameId = id,
            title = name,
            artUrl = iconUrl,
            installPath = installDir,
            selectedDlcs = appKey,
            language = language.orEmpty(),
            taskType = downloadTaskType,
            status = if (start) DOWNLOADING else QUEUED,
            bytesDownloaded = 0L,
            bytesTotal = requiredBytes,
            errorMessage = null,
            createdAt = now,
            updatedAt = now,
        )
        val record = fresh.copy(id = dao.upsert(fresh))
        if (start) {
            add { DownloadService.sync(true) }
            Decision.Start(record)
        } else {
            promote()
            Decision.Queued(record)
        }
    }

    suspend fun findRecord(store: String, id: String): DownloadRecord? = update { dao.findByStoreGame(store, id) }

    /** Records the end of a run (COMPLETE, FAILED, CANCELLED or PAUSED) and frees its slot. */
    suspend fun notifyFinished(store: String, id: String, status: String, message: String? = null) = update {
        dao.findByStoreGame(store, id)?.let { dao.updateStatus(it.id, status, message, System.currentTimeMillis()) }
        promote()
    }

    /** Saves a running download's byte counts; called from transfer callbacks. */
    fun updateProgress(store: String, id: String, done: Long, total: Long) {
        scope.launch {
            val record = dao.findByStoreGame(store, id) ?: return@launch
            dao.updateProgress(record.id, done, total, System.currentTimeMillis())
        }
    }

    /** Puts a download that could not start yet back in the queue, without starting another. */
    suspend fun requeue(store: String, id: String) = update {
        dao.findByStoreGame(store, id)?.let { setStatus(it, QUEUED) }
    }

    suspend fun pause(store: String, id: String) = update {
        dao.findByStoreGame(store, id)?.let { pause(it) }
        promote()
    }

    suspend fun pauseAll() = update {
        dao.getAll().forEach { pause(it) }
        promote()
    }

    /** A paused or failed download waits for a slot again, and starts at once if one is free. */
    suspend fun resume(store: String, id: String) = update {
        dao.findByStoreGame(store, id)?.takeIf { it.status == PAUSED || it.status == FAILED }?.let { setStatus(it, QUEUED) }
        promote()
    }

    suspend fun resumeAll() = update {
        dao.getAll().filter { it.status == PAUSED || it.status == FAILED }.forEach { setStatus(it, QUEUED) }
        promote()
    }

    /** Stops the download and lets its store remove what it wrote. */
    suspend fun cancel(store: String, id: String) = update {
        dao.findByStoreGame(store, id)?.let { cancel(it) }
        promote()
    }

    suspend fun cancelAll() = update {
        dao.getAll().forEach { cancel(it) }
        promote()
    }

    /** Drops the records of finished, cancelled and failed downloads. */
    suspend fun clear() = update { dao.deleteFinished() }

    /**
     * Runs [block] under the queue's lock, then the store calls it collected, so that a dispatcher
     * may call back into the queue.
     */
    private suspend fun <T> update(block: suspend MutableList<() -> Unit>.() -> T): T {
        val calls = mutableListOf<() -> Unit>()
        val result = mutex.withLock {
            if (!restored) {
                calls.restore()
                restored = true
            }
            calls.block()
        }
        calls.forEach { it() }
        return result
    }

    /**
     * Downloads that were running when the process ended are paused, as their store has no
     * transfer for them any more, and the queue moves on.
     */
    private suspend fun MutableList<() -> Unit>.restore() {
        dao.findByStatus(DOWNLOADING).forEach { record ->
            if (dispatchers[record.store]?.isTransferActive(record) != true) setStatus(record, PAUSED)
        }
        promote()
    }

    private suspend fun MutableList<() -> Unit>.pause(record: DownloadRecord) {
        if (record.status == DOWNLOADING) dispatchers[record.store]?.let { add { it.pauseRunning(record) } }
        if (record.status == DOWNLOADING || record.status == QUEUED) setStatus(record, PAUSED)
    }

    private suspend fun MutableList<() -> Unit>.cancel(record: DownloadRecord) {
        if (record.status == COMPLETE || record.status == CANCELLED) return
        dispatchers[record.store]?.let { add { it.cancelRunning(record) } }
        setStatus(record, CANCELLED)
    }

    private suspend fun setStatus(record: DownloadRecord, status: String) {
        dao.updateStatus(record.id, status, null, System.currentTimeMillis())
    }

    /**
     * Starts queued downloads, oldest first, while slots are free; one whose store has no
     * dispatcher yet holds the ones behind it until the store registers.
     */
    private suspend fun MutableList<() -> Unit>.promote() {
        var active = dao.countByStatus(DOWNLOADING)
        for (record in dao.findByStatus(QUEUED)) {
            if (active >= MAX_ACTIVE) break
            val dispatcher = dispatchers[record.store] ?: break
            setStatus(record, DOWNLOADING)
            active++
            add { dispatcher.startQueued(record.copy(status = DOWNLOADING)) }
        }
        val anyActive = active > 0
        add { DownloadService.sync(anyActive) }
    }
}
