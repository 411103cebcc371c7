// Stand-in for Google Play Games Services (sign-in and Saved Games), which is not served here.
// Sign-in is a plain flag kept on this machine; saved-game snapshots are files in a folder under
// the app's files dir (<uniqueName>.bin for the data, <uniqueName>.json for the metadata).
package com.google.android.gms.games

import android.app.Activity
import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.io.File
import org.json.JSONObject

/**
 * Every call does its work at once on the caller's thread and returns an already finished Task,
 * whereas Play Games Services completes its tasks later from its servers. Here sign-in never shows
 * a screen or fails, and snapshot calls work without any sign-in.
 */
class AuthenticationResult(private val authenticated: Boolean) {
    fun isAuthenticated(): Boolean = authenticated
}

class SnapshotMetadata(
    val uniqueName: String,
    val description: String?,
    val lastModifiedTimestamp: Long,
    val playedTime: Long,
)

object PlayGames {
    fun getGamesSignInClient(activity: Activity): GamesSignInClient = GamesSignInClient(activity.applicationContext)

    fun getSnapshotsClient(activity: Activity): SnapshotsClient =
        SnapshotsClient(File(activity.applicationContext.filesDir, "play-games/snapshots"))
}

class GamesSignInClient(private val context: Context) {
    private val prefs get() = context.getSharedPreferences("play_games_sign_in", Context.MODE_PRIVATE)

    fun isAuthenticated(): Task<AuthenticationResult> =
        Tasks.forResult(AuthenticationResult(prefs.getBoolean("signed_in", false)))

    /** The interactive sign-in: this stand-in signs the user in on this machine. */
    fun signIn(): Task<AuthenticationResult> {
        prefs.edit().putBoolean("signed_in", true).commit()
        return Tasks.forResult(AuthenticationResult(true))
    }
}

class SnapshotsClient(private val dir: File) {
    fun load(): Task<List<SnapshotMetadata>> = task {
        dir.listFiles { f -> f.name.endsWith(".json") }.orEmpty().mapNotNull { readMeta(it) }
    }

    fun read(uniqueName: String): Task<ByteArray?> = task {
        File(dir, "$uniqueName.bin").takeIf { it.isFile }?.readBytes()
    }

    fun write(uniqueName: String, description: String, playedTimeMillis: Long, data: ByteArray): Task<SnapshotMetadata> = task {
        dir.mkdirs()
        File(dir, "$uniqueName.bin").writeBytes(data)
        val meta = SnapshotMetadata(uniqueName, description, System.currentTimeMillis(), playedTimeMillis)
        File(dir, "$uniqueName.json").writeText(
            JSONObject()
                .put("uniqueName", uniqueName)
                .put("description", description)
                .put("lastModifiedTimestamp", meta.lastModifiedTimestamp)
                .put("playedTime", playedTimeMillis)
                .toString(),
        )
        meta
    }

    fun delete(uniqueName: String): Task<String> = task {
        if (!File(dir, "$uniqueName.json").delete()) throw IllegalStateException("No snapshot named $uniqueName")
        File(dir, "$uniqueName.bin").delete()
        uniqueName
    }

    private fun readMeta(file: File): SnapshotMetadata? = runCatching {
        val json = JSONObject(file.readText())
        SnapshotMetadata(
            json.getString("uniqueName"),
            json.optString("description").takeIf { json.has("description") },
            json.getLong("lastModifiedTimestamp"),
            json.optLong("playedTime"),
        )
    }.getOrNull()

    private fun <T> task(block: () -> T): Task<T> =
        try {
            Tasks.forResult(block())
        } catch (e: Exception) {
            Tasks.forException(e)
        }
}
