package com.caltania.cmod.feature.stores.steam.service

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

import timber.log.Timber

/**
 * Runs the per-subsystem launch checks for an app concurrently and logs
 * whether each one succeeded:
 *   - encrypted-app-ticket
 *   - ownership-ticket
 *   - cloud
 *   - dlc
 *   - depots
 *   - workshop
 *   - inventory
 */
internal class PrepareLibSteamClientForLaunchChecks(
    private val appId: Int,
    private val baseStatePrimed: Boolean,
) {
    suspend operator fun invoke() {
        // If any check throws, coroutineScope cancels the remaining checks and rethrows, so no
        // summary line is logged.
        coroutineScope {
            // Launch all checks in parallel, then await each in order.
            val ticketJob = async { fetchEncryptedAppTicket(appId) }
            val ownerJob = async { fetchOwnershipTicket(appId) }
            val cloudJob = async { fetchCloudStatus(appId) }
            val dlcJob = async { fetchDlcStatus(appId) }
            val depotsJob = async { fetchDepotsStatus(appId) }
            val workshopJob = async { fetchWorkshopStatus(appId) }
            val inventoryJob = async { fetchInventoryStatus(appId) }

            // Awaiting in this order only fixes the log order; the checks still run concurrently,
            // so the total wait is that of the slowest check.
            val ticketOk = ticketJob.await()
            val ownerOk = ownerJob.await()
            val cloudOk = cloudJob.await()
            val dlcOk = dlcJob.await()
            val depotsOk = depotsJob.await()
            val workshopOk = workshopJob.await()
            val inventoryOk = inventoryJob.await()

            Timber.i(
                "prepareLibSteamClientForLaunch: app=$appId baseStatePrimed=$baseStatePrimed " +
                    "encrypted-app-ticket=$ticketOk ownership-ticket=$ownerOk cloud=$cloudOk " +
                    "dlc=$dlcOk depots=$depotsOk workshop=$workshopOk inventory=$inventoryOk"
            )
        }
    }
}
