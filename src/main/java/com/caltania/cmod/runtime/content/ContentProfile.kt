package com.caltania.cmod.runtime.content

import org.json.JSONArray
import org.json.JSONObject

/**
 * One content package of the runtime (a Wine or Proton build, a translation layer, an emulator),
 * as its profile.json describes it: type, version, description and the files it must hold. A
 * profile from the remote catalogue also carries the URL of its package.
 */
data class ContentProfile(
    val type: ContentType,
    val verName: String,
    val verCode: Int,
    val desc: String = "",
    val fileList: List<String> = emptyList(),
    val remoteUrl: String? = null,
    val isInstalled: Boolean = false,
    /** Listed by the app's remote catalogue, or installed from it. */
    val isOfficial: Boolean = false,
) {
    enum class ContentType(val typeName: String) {
        CONTENT_TYPE_WINE("Wine"),
        CONTENT_TYPE_PROTON("Proton"),
        CONTENT_TYPE_DXVK("DXVK"),
        CONTENT_TYPE_VKD3D("VKD3D"),
        CONTENT_TYPE_D7VK("D7VK"),
        CONTENT_TYPE_BOX64("Box64"),
        CONTENT_TYPE_WOWBOX64("WOWBox64"),
        CONTENT_TYPE_FEXCORE("FEXCore"),
        ;

        companion object {
            /** The type named [name] (case ignored), or null. */
            fun fromName(name: String): ContentType? = entries.firstOrNull { it.typeName.equals(name, ignoreCase = true) }
        }
    }

    companion object {
        /** Reads a profile; throws IllegalArgumentException or JSONException when it is not one. */
        fun fromJson(json: JSONObject): ContentProfile {
            val type = ContentType.fromName(json.getString("type"))
                ?: throw IllegalArgumentException("Unknown content type " + json.getString("type"))
            val verName = json.getString("verName")
            val files = json.optJSONArray("files") ?: JSONArray()
            return ContentProfile(
                type = type,
                verName = verName,
                verCode = json.getInt("verCode"),
                desc = json.optString("desc", ""),
                fileList = List(files.length()) { files.getString(it) },
                remoteUrl = json.optString("remoteUrl", "").ifEmpty { null },
            )
        }
    }
}
