package com.caltania.cmod.feature.stores.gog.api

/**
 * Map of language codes to their deprecated equivalents.
 */
private val GOG_LANGUAGE_DEPRECATED = mapOf(
    "en-US" to setOf("en"),
    "en-GB" to setOf("en"),
)

/** GOG's codes for the container languages the app offers; others fall back to English. */
private val GOG_LANGUAGE_CODES = mapOf(
    "english" to "en-US",
    "german" to "de-DE",
    "french" to "fr-FR",
    "spanish" to "es-ES",
    "latam" to "es-MX",
    "italian" to "it-IT",
    "polish" to "pl-PL",
    "russian" to "ru-RU",
    "brazilian" to "pt-BR",
    "portuguese" to "pt-PT",
    "japanese" to "ja-JP",
    "koreana" to "ko-KR",
    "schinese" to "zh-Hans",
    "tchinese" to "zh-Hant",
    "turkish" to "tr-TR",
    "czech" to "cs-CZ",
    "dutch" to "nl-NL",
)

/** GOG's language code for a container language name, or the value itself if it is one already. */
fun gogLanguageCode(language: String): String =
    GOG_LANGUAGE_CODES[language.lowercase()] ?: language.takeIf { it.contains('-') } ?: "en-US"

/** One build of a product in the content system; [link] points at its (zlib) build manifest. */
data class GOGBuild(
    val buildId: String,
    val productId: String,
    val platform: String,
    val generation: Int,
    val versionName: String,
    val link: String,
    val datePublished: String,
)

/** A product (base game or DLC) that a build manifest carries depots for. */
data class GOGManifestProduct(val productId: String, val name: String)

/** A build manifest: the depots of the game and of its DLCs, and the redistributables it needs. */
data class GOGManifestMeta(
    val baseProductId: String,
    val installDirectory: String,
    val depots: List<Depot>,
    val products: List<GOGManifestProduct>,
    val dependencies: List<String>,
    val clientId: String?,
    val clientSecret: String?,
    /** Gen1 builds: the folder of the build's depot manifests and data. */
    val timestamp: String? = null,
)

/** A depot of a build: the files of one product for some languages, listed in [manifest]. */
data class Depot(
    val productId: String,
    val manifest: String,
    val languages: List<String> = emptyList(),
    val size: Long = 0L,
    val compressedSize: Long = 0L,
) {
    /**
     * Depots for every language ("*", or Gen1's "Neutral") or for [language] (a GOG code, its
     * deprecated form, or Gen1's language name).
     */
    fun matchesLanguage(language: String): Boolean {
        val code = gogLanguageCode(language)
        val accepted = setOf(code) + GOG_LANGUAGE_DEPRECATED[code].orEmpty()
        return languages.isEmpty() ||
            languages.any { it == "*" || it == "Neutral" || it in accepted || it.equals(language, ignoreCase = true) }
    }
}

/** The file list of one depot. */
data class DepotManifest(val files: List<DepotFile>)

/** One compressed piece of a file; pieces are stored on the CDN under [compressedMd5]. */
data class DepotChunk(val md5: String, val size: Long, val compressedMd5: String, val compressedSize: Long)

/** A file of a Gen2 depot, made of [chunks] in order; [md5] is its whole hash when GOG gives one. */
data class DepotFile(val path: String, val chunks: List<DepotChunk>, val md5: String?) {
    val size: Long get() = chunks.sumOf { it.size }

    /** The expected hash: the file's own, or that of its only chunk. */
    val expectedMd5: String? get() = md5 ?: chunks.singleOrNull()?.md5
}

/** A file of a Gen1 depot: a range of the product's main.bin. */
data class V1DepotFile(val path: String, val size: Long, val hash: String, val offset: Long)
