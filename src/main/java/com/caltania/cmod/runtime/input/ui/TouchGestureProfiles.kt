package com.caltania.cmod.runtime.input.ui

import android.content.Context
import org.json.JSONObject
import java.io.File

/**
 * The saved gesture profiles: each a name and its [TouchGestureConfig], kept as JSON in the app's
 * gestures folder (gesture-<id>.json). The same JSON is what export writes and import reads.
 */
class TouchGestureProfile(val id: Int, var name: String, var config: TouchGestureConfig = TouchGestureConfig())

object TouchGestureProfiles {
    fun dir(context: Context): File = File(context.filesDir, "gestures")

    private fun file(context: Context, id: Int) = File(dir(context), "gesture-$id.json")

    private fun toJson(profile: TouchGestureProfile) = JSONObject().put("id", profile.id).put("name", profile.name)

    /** Every saved profile, by id. */
    fun load(context: Context): List<TouchGestureProfile> =
        dir(context).listFiles { f -> f.name.startsWith("gesture-") && f.name.endsWith(".json") }.orEmpty()
            .mapNotNull { runCatching { JSONObject(it.readText()).let { j -> TouchGestureProfile(j.getInt("id"), j.getString("name")) } }.getOrNull() }
            .sortedBy { it.id }

    /** Saves [name] as a new profile, with the next free id, and returns it. */
    fun create(context: Context, name: String): TouchGestureProfile =
        TouchGestureProfile((load(context).maxOfOrNull { it.id } ?: 0) + 1, name).also { save(context, it) }

    fun save(context: Context, profile: TouchGestureProfile) {
        dir(context).mkdirs()
        file(context, profile.id).writeText(toJson(profile).toString(2))
    }

    fun remove(context: Context, profile: TouchGestureProfile) {
        file(context, profile.id).delete()
    }

    /** Writes [profile] into [destDir] as <name>.json and returns that file. */
    fun export(profile: TouchGestureProfile, destDir: File): File {
        destDir.mkdirs()
        return File(destDir, profile.name.replace(Regex("[\\\\/:*?\"<>|]"), "_") + ".json").apply { writeText(toJson(profile).toString(2)) }
    }

    /** Reads an exported profile from [text] and saves it as a new profile; throws when it is not one. */
    fun import(context: Context, text: String): TouchGestureProfile = create(context, JSONObject(text).getString("name"))
}
