package com.caltania.cmod.feature.steamcloudsync

import com.caltania.cmod.feature.stores.steam.data.SteamApp
import com.caltania.cmod.feature.stores.steam.data.UserFileInfo
import com.caltania.cmod.feature.stores.steam.enums.PathType
import java.io.File
import java.nio.file.Paths
import java.security.MessageDigest
import org.json.JSONObject

/**
 * Steam Cloud files of an app against its save files on this device. A cloud file is named by its
 * root prefix and path ("%WinMyDocuments%My Game/save1.dat"); a name without a prefix lies in the
 * app's Steam userdata folder. Each of the app's save patterns names a folder the same way
 * ("%WinSavedGames%My Game"); every file under it is a save file.
 */
object SteamAutoCloud {
    class CloudFileInfo(
        val filename: String,
        /** Milliseconds. */
        val timestamp: Long,
        val size: Long,
        val sha: String,
        val isPersisted: Boolean,
    )

    class CloudFileChangeList(val currentChangeNumber: Long, val files: List<CloudFileInfo>)

    class FileChanges(
        val filesCreated: List<UserFileInfo>,
        val filesModified: List<UserFileInfo>,
        val filesDeleted: List<UserFileInfo>,
    )

    fun parseCloudFileChangeList(json: String): CloudFileChangeList {
        val o = JSONObject(json)
        val files = o.optJSONArray("files")
        return CloudFileChangeList(
            o.optLong("currentChangeNumber"),
            List(files?.length() ?: 0) { i ->
                val f = files!!.getJSONObject(i)
                CloudFileInfo(
                    f.getString("filename"),
                    f.optLong("timestamp") * 1000L,
                    f.optLong("size"),
                    f.optString("sha"),
                    f.optBoolean("persisted", true),
                )
            },
        )
    }

    /** The file's root and its path under it, from a cloud name. */
    internal fun splitCloudName(name: String): Pair<PathType, String> {
        if (name.startsWith("%")) {
            val end = name.indexOf('%', 1)
            if (end > 0) return PathType.from(name.substring(0, end + 1)) to name.substring(end + 1).trimStart('/')
        }
        return PathType.SteamUserData to name
    }

    internal fun localFileFor(name: String, prefixToPath: (String) -> String): File {
        val (root, rest) = splitCloudName(name)
        return File(prefixToPath("%${root.name}%"), rest)
    }

    internal fun sha1Hex(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-1").digest(bytes).joinToString("") { "%02x".format(it) }

    /** True when a persisted cloud file is missing here or has other content. */
    fun cloudContentDiffersFromLocal(
        list: CloudFileChangeList,
        prefixToPath: (String) -> String,
        app: SteamApp?,
    ): Boolean =
        list.files.filter { it.isPersisted }.any { cloud ->
            val local = localFileFor(cloud.filename, prefixToPath)
            !local.isFile || !sha1Hex(local.readBytes()).equals(cloud.sha, ignoreCase = true)
        }

    fun uploadNameFor(file: UserFileInfo, hasUfsPatterns: Boolean): String =
        if (hasUfsPatterns) file.prefixPath else Paths.get(file.path, file.filename).toString()

    /** The app's save files on this device. */
    internal fun collectLocalFiles(app: SteamApp, prefixToPath: (String) -> String): List<UserFileInfo> {
        val folders = app.ufs.saveFilePatterns.ifEmpty { listOf("%${PathType.SteamUserData.name}%") }
        return folders.flatMap { pattern ->
            val (root, folder) = splitCloudName(pattern)
            val rootDir = File(prefixToPath("%${root.name}%"))
            File(rootDir, folder).walkTopDown().filter { it.isFile }.map { f ->
                val bytes = f.readBytes()
                UserFileInfo(
                    root,
                    f.parentFile!!.relativeTo(rootDir).invariantSeparatorsPath,
                    f.name,
                    f.lastModified(),
                    MessageDigest.getInstance("SHA-1").digest(bytes),
                )
            }.toList()
        }.distinctBy { it.prefixPath }
    }

    /** What the cloud lacks, holds in another version, or holds but this device no longer has. */
    internal fun diff(local: List<UserFileInfo>, cloud: CloudFileChangeList, hasUfsPatterns: Boolean): FileChanges {
        val cloudByName = cloud.files.filter { it.isPersisted }.associateBy { it.filename }
        val localNames = local.associateBy { uploadNameFor(it, hasUfsPatterns) }
        val created = local.filter { uploadNameFor(it, hasUfsPatterns) !in cloudByName }
        val modified = local.filter { f ->
            cloudByName[uploadNameFor(f, hasUfsPatterns)]?.let { !it.sha.equals(f.sha.joinToString("") { b -> "%02x".format(b) }, true) } == true
        }
        val deleted = cloudByName.keys.filter { it !in localNames }.map { name ->
            val (root, rest) = splitCloudName(name)
            val file = File(rest)
            UserFileInfo(root, file.parent ?: "", file.name, 0L, ByteArray(0))
        }
        return FileChanges(created, modified, deleted)
    }
}
