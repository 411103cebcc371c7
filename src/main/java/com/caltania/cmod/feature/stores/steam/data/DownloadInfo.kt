package com.caltania.cmod.feature.stores.steam.data

import com.caltania.cmod.feature.stores.steam.enums.DownloadPhase
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The live state of one download job of any store: its phase, bytes, speed and progress, and the
 * coroutine that runs it. The store's transfer code writes it; the Downloads tab reads it.
 */
class DownloadInfo(
    val jobCount: Int,
    val gameId: Int,
    val downloadingAppIds: CopyOnWriteArrayList<Int>,
) {
    /** False once the job stops, by finishing, pausing or cancelling; workers check it. */
    @Volatile
    var isActive: Boolean = true

    /** Set when the user cancels, so the ending job reports CANCELLED rather than PAUSED. */
    @Volatile
    var cancelling: Boolean = false
    val isCancelling: Boolean get() = cancelling

    /** The coroutine running the transfer, which [cancel] stops and [awaitCompletion] waits for. */
    @Volatile
    var downloadJob: Job? = null

    private val _statusFlow = MutableStateFlow(DownloadPhase.QUEUED)
    val statusFlow: StateFlow<DownloadPhase> = _statusFlow.asStateFlow()

    private val _statusMessageFlow = MutableStateFlow<String?>(null)
    val statusMessageFlow: StateFlow<String?> = _statusMessageFlow.asStateFlow()

    private val _currentFileNameFlow = MutableStateFlow<String?>(null)
    val currentFileNameFlow: StateFlow<String?> = _currentFileNameFlow.asStateFlow()

    /** Uncompressed bytes written so far per depot, never decreasing. */
    val depotCumulativeUncompressedBytes = ConcurrentHashMap<Int, AtomicLong>()

    private val downloaded = AtomicLong(0L)
    val bytesDownloaded: Long get() = downloaded.get()

    @Volatile
    var totalExpectedBytes: Long = 0L

    /** Bytes and total for the progress label. */
    val displayBytesProgress: Pair<Long, Long> get() = bytesDownloaded to totalExpectedBytes

    /** Bytes per second over the last sampled second; null before the first sample. */
    @Volatile
    var currentDownloadSpeed: Long? = null
        private set
    private var speedSampleAt = 0L
    private var speedSampleBytes = 0L

    /** Set when progress changed since the last saved snapshot of it. */
    @Volatile
    var progressSnapshotDirty: Boolean = false
        private set

    @Volatile
    private var progress: Float = 0f
    private val progressListeners = CopyOnWriteArrayList<(Float) -> Unit>()

    fun updateStatus(phase: DownloadPhase, message: String? = null) {
        _statusFlow.value = phase
        _statusMessageFlow.value = message
    }

    fun updateStatusMessage(message: String) {
        _statusMessageFlow.value = message
    }

    fun updateBytesDownloaded(delta: Long) {
        val total = downloaded.addAndGet(delta)
        val now = System.currentTimeMillis()
        synchronized(this) {
            if (speedSampleAt == 0L) {
                speedSampleAt = now
                speedSampleBytes = total
            } else if (now - speedSampleAt >= 1000) {
                currentDownloadSpeed = (total - speedSampleBytes) * 1000 / (now - speedSampleAt)
                speedSampleAt = now
                speedSampleBytes = total
            }
        }
    }

    fun markProgressSnapshotDirty() {
        progressSnapshotDirty = true
    }

    fun addProgressListener(listener: (Float) -> Unit) {
        progressListeners.add(listener)
    }

    fun removeProgressListener(listener: (Float) -> Unit) {
        progressListeners.remove(listener)
    }

    /** Sets the progress fraction (0 to 1, or -1 when unknown) and tells the listeners. */
    fun setProgress(progress: Float) {
        this.progress = progress
        progressListeners.forEach { it(progress) }
    }

    /** Tells the listeners the progress that the byte counts now give. */
    fun emitProgressChange() {
        val total = totalExpectedBytes
        if (total > 0) progress = (bytesDownloaded.toFloat() / total).coerceIn(0f, 1f)
        progressListeners.forEach { it(progress) }
    }

    /** Stops the job: workers see [isActive] false and its coroutine is cancelled with [reason]. */
    fun cancel(reason: String) {
        isActive = false
        downloadJob?.cancel(CancellationException(reason))
    }

    /** Waits up to [timeoutMs] for the job's coroutine to end. */
    suspend fun awaitCompletion(timeoutMs: Long) {
        withTimeoutOrNull(timeoutMs) { downloadJob?.join() }
    }
}
