package com.caltania.cmod.runtime.input.controls

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.InputStream

/**
 * An input-controls profile: a name and the on-screen elements with their bindings, kept as JSON
 * in the app's profiles folder (controls-<id>.icp). The same JSON is what export writes and import
 * reads.
 */
class ControlsProfile(private val dir: File, val id: Int, var name: String) {
    /** The on-screen elements, one JSON object each (type, position, scale, bindings). */
    var elements: JSONArray = JSONArray()

    val file: File get() = File(dir, "controls-$id.icp")

    private fun toJson(): JSONObject = JSONObject().put("id", id).put("name", name).put("elements", elements)

    /** Writes the profile to its file. */
    fun save() {
        dir.mkdirs()
        file.writeText(toJson().toString(2))
    }

    /** Writes the profile into [destDir] as <name>.icp and returns that file. */
    fun export(destDir: File): File {
        destDir.mkdirs()
        val out = File(destDir, name.replace(Regex("[\\\\/:*?\"<>|]"), "_") + ".icp")
        out.writeText(toJson().toString(2))
        return out
    }

    companion object {
        fun profilesDir(context: Context): File = File(context.filesDir, "profiles")

        /** Reads the profile saved in [file]; throws when it is not one. */
        fun load(file: File): ControlsProfile = fromJson(file.parentFile!!, JSONObject(file.readText()), null)

        /** Every saved profile, by id. */
        fun loadProfiles(context: Context): List<ControlsProfile> =
            profilesDir(context).listFiles { f -> f.name.startsWith("controls-") && f.name.endsWith(".icp") }.orEmpty()
                .mapNotNull { runCatching { load(it) }.getOrNull() }
                .sortedBy { it.id }

        /** Reads an exported profile from [input] and saves it as a new profile; throws when it is not one. */
        fun import(context: Context, input: InputStream): ControlsProfile {
            val json = JSONObject(input.bufferedReader().readText())
            val nextId = (loadProfiles(context).maxOfOrNull { it.id } ?: 0) + 1
            return fromJson(profilesDir(context), json, nextId).also { it.save() }
        }

        private fun fromJson(dir: File, json: JSONObject, id: Int?): ControlsProfile =
            ControlsProfile(dir, id ?: json.getInt("id"), json.getString("name")).apply {
                elements = json.optJSONArray("elements") ?: JSONArray()
            }
    }
}
