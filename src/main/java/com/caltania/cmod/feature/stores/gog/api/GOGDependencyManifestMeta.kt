/*
 * Turns the JSON of a dependency (redistributable) manifest into a GOGDependencyManifestMeta with
 * one DependencyDepot per element of its "depots" array. fromJson reads each depot's scalar fields
 * with fallbacks, so absent keys do not throw. It builds each depot's language list, bitness list
 * and installer inline.
 */
package com.caltania.cmod.feature.stores.gog.api

import org.json.JSONException
import org.json.JSONObject

data class GOGDependencyManifestMeta(
    val depots: List<DependencyDepot>,
) {
    companion object {
        @Throws(JSONException::class)
        fun fromJson(json: JSONObject): GOGDependencyManifestMeta {
            // A missing or non-array "depots" value gives an empty depot list instead of an error.
            val depotsArr = json.optJSONArray("depots")

            val depots = mutableListOf<DependencyDepot>()

            if (depotsArr != null) {
                for (i in 0 until depotsArr.length()) {
                    // Each element must be an object: any other value makes getJSONObject throw
                    // JSONException, and fromJson passes that on to its caller.
                    val depotJson = depotsArr.getJSONObject(i)

                    // Languages default to an empty list when absent. osBitness below instead
                    // stays null, so callers can tell a missing key from an empty array.
                    val langsJson = depotJson.optJSONArray("languages")
                    val languages = mutableListOf<String>()

                    if (langsJson != null) {
                        for (j in 0 until langsJson.length()) {
                            languages.add(langsJson.getString(j))
                        }
                    }

                    val osBitnessJson = depotJson.optJSONArray("osBitness")

                    val osBitness =
                        if (osBitnessJson != null) {
                            val list = mutableListOf<String>()

                            for (j in 0 until osBitnessJson.length()) {
                                list.add(osBitnessJson.getString(j))
                            }

                            list
                        } else {
                            null
                        }

                    val executableJson = depotJson.optJSONObject("executable")

                    // With no "executable" object there is no installer (null). Inside one,
                    // arguments is null when the key is missing or JSON null; the isNull check
                    // keeps a null from reaching getString. path falls back to an empty string.
                    val executable =
                        if (executableJson != null) {
                            Executable(
                                arguments =
                                    if (executableJson.has("arguments") &&
                                        !executableJson.isNull("arguments")
                                    ) {
                                        executableJson.getString("arguments")
                                    } else {
                                        null
                                    },
                                path = executableJson.optString("path", ""),
                            )
                        } else {
                            null
                        }

                    // The remaining fields use fallbacks: 0 for both sizes, false for internal and
                    // an empty string for text. A sparse depot object still yields an entry.
                    val depot =
                        DependencyDepot(
                            compressedSize = depotJson.optLong("compressedSize", 0),
                            dependencyId = depotJson.optString("dependencyId", ""),
                            executable = executable,
                            internal = depotJson.optBoolean("internal", false),
                            languages = languages,
                            manifest = depotJson.optString("manifest", ""),
                            osBitness = osBitness,
                            readableName = depotJson.optString("readableName", ""),
                            signature = depotJson.optString("signature", ""),
                            size = depotJson.optLong("size", 0),
                        )

                    depots.add(depot)
                }
            }

            return GOGDependencyManifestMeta(
                depots = depots,
            )
        }
    }
}

/** A redistributable of the dependency repository. */
data class DependencyDepot(
    val compressedSize: Long,
    val dependencyId: String,
    val executable: Executable?,
    val internal: Boolean,
    val languages: List<String>,
    val manifest: String,
    val osBitness: List<String>?,
    val readableName: String,
    val signature: String,
    val size: Long,
)

/** The installer a redistributable runs, and its arguments. */
data class Executable(val arguments: String?, val path: String)
