/*
 * STAND-IN for the Wine/box64 runtime and its X display, which cannot run on this machine.
 * The project's own classes call it where they would start or query the runtime: ContainerCreation
 * boots a new container's prefix through it, and ProcessHelper asks it for the runtime's processes.
 * It runs no Windows program: booting a prefix only lays out the folders wineboot would leave, and
 * since it starts no process it lists none.
 */
package com.caltania.cmod.runtime.wine

import java.io.File

object WineRuntime {
    /** The user every container's prefix is booted for (drive_c/users/xuser). */
    const val USER = "xuser"

    /** One process of the runtime, as the process list reports it. */
    data class WineProcess(val pid: Int, val name: String)

    /**
     * Stands in for `wineboot --init` on [prefixDir] (a container's .wine): the drive_c folders and
     * the user profile folders that the rest of the app reads and writes.
     */
    fun bootPrefix(prefixDir: File) {
        val driveC = File(prefixDir, "drive_c")
        val profile = File(driveC, "users/$USER")
        listOf(
            File(driveC, "windows/system32"),
            File(driveC, "Program Files"),
            File(driveC, "Program Files (x86)"),
            File(driveC, "ProgramData"),
            File(profile, "Documents"),
            File(profile, "Saved Games"),
            File(profile, "AppData/Roaming"),
            File(profile, "AppData/Local"),
        ).forEach { it.mkdirs() }
    }

    /** The runtime's running processes: none, as this stand-in starts none. */
    fun listProcesses(): List<WineProcess> = emptyList()

    /** Ends one process of the runtime; with no process running there is nothing to end. */
    fun killProcess(pid: Int) = Unit
}
