package com.caltania.cmod.feature.stores.epic.service.manifest

import org.json.JSONObject

/**
 * Reads the JSON form of a manifest, in which numbers and hashes are "blobs": three decimal digits
 * per byte, least significant byte first.
 */
object JsonManifestParser {
    fun parse(data: ByteArray): EpicManifest {
        val json = JSONObject(String(data, Charsets.UTF_8))
        val manifest = BinaryManifest()
        manifest.version = blobToLong(json.optString("ManifestFileVersion", "013000000000")).toInt()
        manifest.storedAs = 0
        manifest.meta = ManifestMeta(
            featureLevel = manifest.version,
            appName = json.optString("AppNameString"),
            buildVersion = json.optString("BuildVersionString"),
            launchExe = json.optString("LaunchExeString"),
            launchCommand = json.optString("LaunchCommand"),
        )
        val hashes = json.optJSONObject("ChunkHashList") ?: JSONObject()
        val shas = json.optJSONObject("ChunkShaList") ?: JSONObject()
        val groups = json.optJSONObject("DataGroupList") ?: JSONObject()
        val sizes = json.optJSONObject("ChunkFilesizeList") ?: JSONObject()
        for (guid in hashes.keys()) {
            manifest.chunkDataList.elements.add(
                ChunkInfo(
                    guid = parseGuid(guid),
                    hash = blobToLong(hashes.getString(guid)),
                    shaHash = shas.optString(guid).takeIf { it.length == 40 }?.let(::hexToBytes) ?: ByteArray(20),
                    groupNum = blobToLong(groups.optString(guid, "000")).toInt(),
                    windowSize = 1024L * 1024L,
                    fileSize = blobToLong(sizes.optString(guid, "000")),
                ),
            )
        }
        val files = json.optJSONArray("FileManifestList")
        for (i in 0 until (files?.length() ?: 0)) {
            val f = files!!.getJSONObject(i)
            val fm = FileManifest()
            fm.filename = f.getString("Filename")
            fm.hash = blobToBytes(f.optString("FileHash")).copyOf(20)
            f.optJSONArray("InstallTags")?.let { tags -> for (t in 0 until tags.length()) fm.installTags.add(tags.getString(t)) }
            val parts = f.optJSONArray("FileChunkParts")
            var fileOffset = 0L
            for (p in 0 until (parts?.length() ?: 0)) {
                val part = parts!!.getJSONObject(p)
                val chunkPart = ChunkPart(
                    parseGuid(part.getString("Guid")),
                    blobToLong(part.getString("Offset")).toInt(),
                    blobToLong(part.getString("Size")).toInt(),
                    fileOffset,
                )
                fm.chunkParts.add(chunkPart)
                fileOffset += chunkPart.size
            }
            fm.fileSize = fileOffset
            manifest.fileManifestList.elements.add(fm)
        }
        json.optJSONObject("CustomFields")?.let { cf -> for (k in cf.keys()) manifest.customFields.fields[k] = cf.getString(k) }
        return manifest
    }

    private fun blobToBytes(blob: String): ByteArray = ByteArray(blob.length / 3) { blob.substring(it * 3, it * 3 + 3).toInt().toByte() }

    private fun blobToLong(blob: String): Long =
        blobToBytes(blob).withIndex().fold(0L) { acc, (i, b) -> acc or ((b.toLong() and 0xFF) shl (8 * i)) }

    private fun parseGuid(guid: String): IntArray = IntArray(4) { guid.substring(it * 8, it * 8 + 8).toLong(16).toInt() }

    private fun hexToBytes(hex: String): ByteArray = ByteArray(hex.length / 2) { hex.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
}
