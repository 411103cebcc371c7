/*
 * Feeds WN download callbacks into a DownloadInfo and a waiting coroutine. Each progress report
 * raises its depot's byte count monotonically, sums all depots, adds only the growth since the
 * previous sum to the downloaded counter, sets phase and status text, and saves progress to the
 * coordinator at most every three seconds. Completion resumes the continuation and fails it only
 * when an active, non-cancelling download reports failure.
 */
package com.caltania.cmod.feature.stores.steam.service

import com.caltania.cmod.app.service.download.DownloadCoordinator
import com.caltania.cmod.feature.stores.steam.data.DownloadInfo
import com.caltania.cmod.feature.stores.steam.data.WnDownloadTransientException
import com.caltania.cmod.feature.stores.steam.enums.DownloadPhase
import com.caltania.cmod.feature.stores.steam.wnsteam.WnDownloadListener
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation

internal class WnProgressListener(
    private val di: DownloadInfo,
    private val wnDepotBytes: ConcurrentHashMap<Int, Long>,
    private val wnGlobalPrev: AtomicLong,
    private val wnLastPersistMs: AtomicLong,
    private val appId: Int,
    private val cont: CancellableContinuation<Unit>,
    private val batchAppId: Int,
) : WnDownloadListener {
    override fun onProgress(
        depotId: Int,
        depotDone: Long,
        depotTotal: Long,
        depotsDone: Int,
        depotsTotal: Int,
        verifying: Boolean,
    ) {
        // Reports that arrive after the download has stopped are ignored.
        if (!di.isActive) return
        val depotBytes = di.depotCumulativeUncompressedBytes.getOrPut(depotId) { AtomicLong(0L) }
        val observedDepotDone = depotDone.coerceAtLeast(0L)
        var monotonicDepotDone: Long
        // The compare-and-set loop keeps the stored depot value at the highest value seen, so a
        // report of 500 after 800 leaves 800; when nothing changes, it exits without writing.
        do {
            val previous = depotBytes.get()
            monotonicDepotDone = maxOf(previous, observedDepotDone)
        } while (monotonicDepotDone != previous && !depotBytes.compareAndSet(previous, monotonicDepotDone))
        wnDepotBytes[depotId] = monotonicDepotDone
        di.markProgressSnapshotDirty()
        val g = wnDepotBytes.values.sum()
        // wnGlobalPrev holds the largest sum seen, so with prev 1000 and g 1200 the delta is 200,
        // while a smaller g gives no update.
        val prev = wnGlobalPrev.getAndAccumulate(g) { a, b -> maxOf(a, b) }
        val delta = g - prev
        if (delta > 0) di.updateBytesDownloaded(delta)
        // While verifying, show the reported depot bytes next to the total when they fall behind the recorded value.
        val statusTick =
            if (verifying && observedDepotDone < monotonicDepotDone) {
                "$g/$observedDepotDone"
            } else {
                g.toString()
            }
        di.updateStatus(
            if (verifying) {
                DownloadPhase.VERIFYING
            } else {
                DownloadPhase.DOWNLOADING
            },
            if (verifying) {
                "Verifying depot $depotId ($statusTick)"
            } else {
                "Downloading depot $depotId ($statusTick)"
            },
        )
        di.emitProgressChange()
        val now = System.currentTimeMillis()
        // Coordinator writes are throttled to one per 3000 ms.
        if (now - wnLastPersistMs.get() >= 3000) {
            wnLastPersistMs.set(now)
            val (doneBytes, totalBytes) = di.displayBytesProgress
            DownloadCoordinator.updateProgress("STEAM", appId.toString(), doneBytes, totalBytes)
        }
    }

    override fun onComplete(
        success: Boolean,
        error: String,
        bytesWritten: Long,
        depotsCompleted: Int,
        depotsSkipped: Int,
    ) {
        // Skips a continuation that has already been resumed or cancelled, so it is never resumed
        // twice.
        if (!cont.isActive) return
        if (success) {
            cont.resume(Unit)
        } else if (di.isActive && !di.isCancelling) {
            cont.resumeWithException(
                WnDownloadTransientException("WN download failed (app $batchAppId): $error"),
            )
        } else {
            // Failures during cancellation, or after the download stopped, end the wait normally
            // instead of as errors.
            cont.resume(Unit)
        }
    }
}
