/*
 * Kills every Wine process through ProcessHelper, then waits one second before the caller
 * continues.
 */
package com.caltania.cmod.feature.stores.epic.service

import com.caltania.cmod.runtime.system.ProcessHelper

import kotlinx.coroutines.delay

import timber.log.Timber

suspend fun terminateWine() {
    Timber.tag("Epic").d("Terminating Wine processes...")
    ProcessHelper.terminateAllWineProcesses()
    delay(1000)
}
