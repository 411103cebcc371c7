package com.caltania.cmod.runtime.system

import com.caltania.cmod.runtime.wine.WineRuntime

/**
 * Ends the processes of the Wine runtime, as asked before a store repairs or updates the files a
 * game may still hold open.
 */
object ProcessHelper {
    /** Ends every process the runtime reports as running. */
    fun terminateAllWineProcesses() {
        for (process in WineRuntime.listProcesses()) {
            WineRuntime.killProcess(process.pid)
        }
    }
}
