/*
 * STAND-IN for the Wine/box64 runtime and its X display, which cannot run on this machine.
 * The project's own classes call it where they would start or query the runtime: ContainerCreation
 * boots a new container's prefix through it, XServerDisplayActivity starts a session's programs
 * through it and its task manager lists, ends and starts them, and ProcessHelper ends them all.
 * It runs no Windows program: booting a prefix only lays out the folders wineboot would leave, and
 * a started program is kept as an entry of its process list (with a pid, name and CPU affinity)
 * until it is ended. What the runtime would print goes to its output lines.
 */
package com.caltania.cmod.runtime.wine

import java.io.File

object WineRuntime {
    /** The user every container's prefix is booted for (drive_c/users/xuser). */
    const val USER = "xuser"

    /** One process of the runtime, as the process list reports it. */
    data class WineProcess(val pid: Int, val name: String, val affinityMask: Int)

    private val processes = LinkedHashMap<Int, WineProcess>()
    private var nextPid = 32

    /** The CPU cores a process may run on when started: all of them. */
    val allCoresMask: Int get() = (1 shl Runtime.getRuntime().availableProcessors()) - 1

    /** Receives each line the runtime prints; null prints nowhere. */
    @Volatile
    var outputListener: ((String) -> Unit)? = null

    /** The process in front, as the last bring-to-front or start left it. */
    var foregroundProcess: String? = null
        private set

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

    /**
     * Starts [command] (a Wine command line such as `wine "C:\\Games\\game.exe" -arg` or a bare
     * Windows path, after any `NAME=value` environment settings such as `WINEDEBUG=-all`): the
     * program's file name becomes a new process of the list.
     */
    fun startProcess(command: String): WineProcess {
        val program = command.trim().replace(Regex("^([A-Z_][A-Z0-9_]*=\\S*\\s+)*"), "").removePrefix("wine ").trim()
        val path = if (program.startsWith("\"")) program.substring(1).substringBefore('"') else program.substringBefore(' ')
        val name = path.substringAfterLast('\\').substringAfterLast('/')
        val process = synchronized(this) {
            WineProcess(nextPid++, name, allCoresMask).also { processes[it.pid] = it }
        }
        foregroundProcess = name
        print("started $name (pid ${process.pid}): $command")
        return process
    }

    /** The runtime's running processes, in the order they started. */
    fun listProcesses(): List<WineProcess> = synchronized(this) { processes.values.toList() }

    /** Ends one process of the runtime; an unknown pid ends nothing. */
    fun killProcess(pid: Int) {
        val ended = synchronized(this) { processes.remove(pid) } ?: return
        if (foregroundProcess == ended.name) foregroundProcess = null
        print("ended ${ended.name} (pid $pid)")
    }

    /** Lets process [pid] run only on the cores set in [mask]. */
    fun setAffinity(pid: Int, mask: Int) {
        synchronized(this) { processes[pid]?.let { processes[pid] = it.copy(affinityMask = mask) } }
    }

    /** Raises the window of the process named [name], if one runs. */
    fun bringToFront(name: String) {
        if (listProcesses().any { it.name == name }) foregroundProcess = name
    }

    private fun print(line: String) {
        outputListener?.invoke(line)
    }
}
