package com.caltania.cmod.feature.stores.steam.data

import com.caltania.cmod.feature.stores.steam.enums.PathType
import java.nio.file.Path
import java.nio.file.Paths

/**
 * A Steam Cloud save file on this device: its [root], its folder [path] inside it, its name,
 * modification time in milliseconds and SHA-1.
 */
class UserFileInfo(
    val root: PathType,
    val path: String,
    val filename: String,
    val timestamp: Long,
    val sha: ByteArray,
) {
    /** The root as Steam writes it, e.g. "%WinMyDocuments%". */
    val prefix: String get() = "%${root.name}%"

    /** The name Steam Cloud knows the file by: root prefix, folder and file name. */
    val prefixPath: String get() = prefix + Paths.get(path, filename).toString()

    /** Where the file is, given how root prefixes resolve for the game. */
    fun getAbsPath(prefixToPath: (String) -> String): Path = Paths.get(prefixToPath(prefix), path, filename)

    override fun equals(other: Any?): Boolean =
        other is UserFileInfo && root == other.root && path == other.path && filename == other.filename &&
            timestamp == other.timestamp && sha.contentEquals(other.sha)

    override fun hashCode(): Int = listOf(root, path, filename, timestamp, sha.contentHashCode()).hashCode()
}
