package com.caltania.cmod.runtime.wine

import com.caltania.cmod.runtime.container.Container
import java.io.File

/** Paths between this machine and a container's Wine prefix. */
object WineUtils {
    /**
     * The Wine path of [hostPath] inside [container]: files of the prefix's drive_c are on C:,
     * everything else on Z:, which maps the host's root.
     */
    fun hostPathToMappedWinePath(container: Container, hostPath: String): String {
        val driveC = File(container.rootDir, ".wine/drive_c").absolutePath
        val path = File(hostPath).absolutePath
        return if (path == driveC || path.startsWith("$driveC/")) {
            "C:" + path.removePrefix(driveC).ifEmpty { "/" }.replace('/', '\\')
        } else {
            "Z:" + path.replace('/', '\\')
        }
    }
}
