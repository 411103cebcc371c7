/*
 * Prefetches ownership tickets for installed app IDs, launching one coroutine per ID in the given
 * scope, while the shared semaphore caps how many prefetches run at once.
 */
package com.caltania.cmod.feature.stores.steam.service

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

internal class OwnershipPrefetchAll(
    private val installed: List<Int>,
    private val sem: Semaphore,
) {
    fun run(scope: CoroutineScope) {
        // run returns without waiting for the launched prefetches, and an empty list launches
        // nothing.
        installed.forEach { appId ->
            scope.launch { sem.withPermit { SteamService.prefetchOwnershipTicketForLibSteamClient(appId) } }
        }
    }
}
