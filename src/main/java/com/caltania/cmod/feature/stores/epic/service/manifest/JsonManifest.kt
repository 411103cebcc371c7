package com.caltania.cmod.feature.stores.epic.service.manifest

class JsonManifest : EpicManifest() {
    override fun read(data: ByteArray) {
        // JSON manifest doesn't need reading at this point since it's text
        this.data = data
        // The raw JSON is kept in data until parseContents runs.
        storedAs = 0
    }

    override fun parseContents() {
        // Parse JSON data into a manifest
        val parsedManifest = JsonManifestParser.parse(data)
        // Copy the parsed manifest's properties to this object
        version = parsedManifest.version
        headerSize = parsedManifest.headerSize
        storedAs = parsedManifest.storedAs
        meta = parsedManifest.meta
        chunkDataList = parsedManifest.chunkDataList
        fileManifestList = parsedManifest.fileManifestList
        customFields = parsedManifest.customFields
        // The raw text is cleared once its contents are copied.
        data = ByteArray(0)
    }

    override fun serialize(): ByteArray {
        // For JSON manifests, we'll convert to binary and then serialize
        val binary = BinaryManifest()

        binary.version = version
        binary.meta = meta
        binary.chunkDataList = chunkDataList
        binary.fileManifestList = fileManifestList
        binary.customFields = customFields

        return binary.serialize()
    }
}
