package com.caltania.cmod.feature.stores.gog.service

import android.content.Context
import com.caltania.cmod.feature.stores.gog.api.GOGApiClient
import com.caltania.cmod.feature.stores.gog.api.GOGBuild
import com.caltania.cmod.feature.stores.gog.api.GOGManifestMeta
import com.caltania.cmod.feature.stores.gog.api.GOGManifestParser
import com.caltania.cmod.feature.stores.gog.api.gogGet
import com.caltania.cmod.feature.stores.gog.data.GOGDlcInfo
import com.caltania.cmod.feature.stores.gog.data.GOGGame
import com.caltania.cmod.feature.stores.gog.db.dao.GOGGameDao
import com.caltania.cmod.feature.stores.steam.enums.AppType
import com.caltania.cmod.runtime.container.ContainerManager
import com.caltania.cmod.runtime.wine.WineRuntime
import java.io.File
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import org.json.JSONObject

/** A folder of a game's saves that GOG's cloud keeps under [name] for the game's client. */
data class GOGSaveDirectory(val name: String, val location: String, val clientId: String, val clientSecret: String)

/** The GOG library: the games table, builds of a game, its DLCs and sizes, and its save folders. */
class GOGManager(
    private val gogGameDao: GOGGameDao,
    val context: Context,
    val gogContentApiClient: GOGApiClient,
    val gogContentManifestParser: GOGManifestParser,
) {
    suspend fun getGameFromDbById(gameId: String): GOGGame? = gogGameDao.getById(gameId)

    suspend fun updateGame(game: GOGGame) = gogGameDao.update(game)

    fun getGameInstallPath(gameId: String, title: String): String = GOGConstants.getGameInstallPath(title.ifEmpty { gameId })

    /**
     * Fetches the owned products and stores each as a library row (DLCs hidden from the lists),
     * keeping the install state of rows already stored. Returns the number of rows stored.
     */
    suspend fun refreshLibrary(): Result<Int> = runCatching {
        val owned = gogContentApiClient.getOwnedProductIds().getOrThrow()
        // Eight product requests at a time.
        val games = owned.chunked(8).flatMap { batch ->
            coroutineScope {
                batch.map { id -> async { GOGApiClient.getGameById(context, id, listOf("downloads", "description")).getOrThrow() } }.awaitAll()
            }
        }.filterNotNull().map { if (it.type == AppType.dlc) it.copy(exclude = true) else it }
        gogGameDao.upsertPreservingInstallStatus(games)
        games.size
    }

    /** The Windows build [buildId] of a game, or its newest one (Gen2 when it has one). */
    suspend fun latestBuild(gameId: String, buildId: String? = null): GOGBuild {
        val gen2 = gogContentApiClient.getBuilds(gameId, 2).getOrThrow()
        val builds = if (gen2.isEmpty() || (buildId != null && gen2.none { it.buildId == buildId })) {
            gen2 + gogContentApiClient.getBuilds(gameId, 1).getOrThrow()
        } else gen2
        return builds.firstOrNull { it.buildId == buildId } ?: builds.firstOrNull() ?: error("GOG has no Windows build of $gameId")
    }

    /** Owned ids (games and DLCs), as the last library sync stored them. */
    suspend fun ownedProductIds(): Set<String> = gogGameDao.getAllGameIdsIncludingExcluded().toSet()

    /** The DLCs of [manifest] that are installed. */
    suspend fun installedDlcIds(manifest: GOGManifestMeta): Set<String> =
        gogContentManifestParser.findDLCProducts(manifest)
            .filter { getGameFromDbById(it.productId)?.isInstalled == true }
            .map { it.productId }
            .toSet()

    suspend fun getDLCForGame(gameId: String, language: String): List<GOGDlcInfo> = coroutineScope {
        val build = latestBuild(gameId)
        val manifest = gogContentApiClient.getBuildManifest(build).getOrThrow()
        ownedDlcsForGame(this, manifest, build, language, ownedProductIds(), installedDlcIds(manifest))
    }

    /**
     * Download sizes of [productIds]'s depots in [language]. Gen1 builds list no depot sizes, so
     * theirs come from the store's product entries.
     */
    suspend fun calculateManifestSizesByProduct(
        selectedBuild: GOGBuild?,
        manifest: GOGManifestMeta,
        language: String,
        productIds: Set<String>,
        ownedProductIds: Set<String>,
    ): Map<String, Long> {
        val wanted = productIds.filter { it in ownedProductIds || it == manifest.baseProductId }.toSet()
        if (selectedBuild?.generation == 1) return productDownloadSizes(wanted, manifest.baseProductId)
        return gogContentManifestParser.filterDepots(manifest, language, wanted)
            .groupBy { it.productId }
            .mapValues { (_, depots) -> depots.sumOf { it.compressedSize } }
    }

    /** Sizes of the base game and the chosen DLCs in [language]. */
    suspend fun getInstallableSelectedManifestSizes(gameId: String, language: String, selectedDlcIds: List<Int>): GOGManifestSizes {
        val manifest = gogContentApiClient.getBuildManifest(latestBuild(gameId)).getOrThrow()
        val owned = ownedProductIds()
        val ids = setOf(gameId) + selectedDlcIds.map { it.toString() }.filter { it in owned }
        val depots = gogContentManifestParser.filterDepots(manifest, language, ids)
        // Gen1 depots are stored uncompressed and list no compressed size.
        return GOGManifestSizes(installSize = depots.sumOf { it.size }, downloadSize = depots.sumOf { it.compressedSize.takeIf { c -> c > 0 } ?: it.size })
    }

    /**
     * The save folders of an installed game in the container [targetContainerId] (or the first
     * one), as GOG's remote config of the game's client names them; null when the game is not
     * installed or has no client.
     */
    suspend fun getSaveDirectoryPath(context: Context, normalizedId: String, title: String, targetContainerId: Int?): List<GOGSaveDirectory>? {
        val gameId = normalizedId.substringAfterLast('_')
        val game = getGameFromDbById(gameId)?.takeIf { it.isInstalled } ?: return null
        val manifest = gogContentApiClient.getBuildManifest(latestBuild(gameId)).getOrThrow()
        val clientId = manifest.clientId ?: return null
        val clientSecret = manifest.clientSecret ?: return null
        val config = JSONObject(
            String(gogGet(GOGConstants.url(context, GOGConstants.GOG_REMOTE_CONFIG_URL, "/components/galaxy_client/clients/$clientId?component_version=2.0.45"))),
        )
        val locations = config.optJSONObject("content")?.optJSONObject("Windows")?.optJSONObject("cloudStorage")?.optJSONArray("locations")
        val entries = (0 until (locations?.length() ?: 0)).map { locations!!.getJSONObject(it) }
            .map { it.getString("name") to it.getString("location") }
            .ifEmpty { listOf("__default" to "<?APPLICATION_DATA_LOCAL?>/GOG.com/Galaxy/Applications/$clientId/Storage/Shared/Files") }
        val containers = ContainerManager(context)
        val container = targetContainerId?.let { containers.getContainerById(it) } ?: containers.containers.firstOrNull()
        val profile = container?.let { File(it.rootDir, ".wine/drive_c/users/${WineRuntime.USER}").path } ?: ""
        val folders = mapOf(
            "<?INSTALL?>" to game.installPath,
            "<?DOCUMENTS?>" to "$profile/Documents",
            "<?SAVED_GAMES?>" to "$profile/Saved Games",
            "<?APPLICATION_DATA_ROAMING?>" to "$profile/AppData/Roaming",
            "<?APPLICATION_DATA_LOCAL_LOW?>" to "$profile/AppData/LocalLow",
            "<?APPLICATION_DATA_LOCAL?>" to "$profile/AppData/Local",
        )
        return entries.map { (name, location) ->
            var path = location.replace('\\', '/')
            folders.forEach { (token, folder) -> path = path.replace(token, folder) }
            GOGSaveDirectory(name, path, clientId, clientSecret)
        }
    }

    /** When (ms, as text) the save folder [dirname] of the game was last synced; "" if never. */
    fun getCloudSaveSyncTimestamp(normalizedId: String, dirname: String): String =
        context.getSharedPreferences(GOGConstants.PREFS_NAME, Context.MODE_PRIVATE)
            .getString("cloud_sync_${normalizedId}_$dirname", "")!!

    fun setCloudSaveSyncTimestamp(normalizedId: String, dirname: String, timestamp: Long) {
        context.getSharedPreferences(GOGConstants.PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putString("cloud_sync_${normalizedId}_$dirname", timestamp.toString()).apply()
    }
}

/** One owned DLC with its download size in the chosen language. */
internal suspend fun fetchDlcInfo(
    downloadSizeByProduct: Map<String, Long>,
    dlcProduct: com.caltania.cmod.feature.stores.gog.api.GOGManifestProduct,
    businessManager: GOGManager,
    installedDlcIds: Set<String>,
): GOGDlcInfo {
    val row = businessManager.getGameFromDbById(dlcProduct.productId)
    val downloadSize = downloadSizeByProduct[dlcProduct.productId] ?: 0L
    return GOGDlcInfo(
        id = dlcProduct.productId,
        title = dlcProduct.name.ifEmpty { row?.title.orEmpty() },
        installSize = row?.installSize?.takeIf { it > 0 } ?: downloadSize,
        downloadSize = downloadSize,
        isInstalled = dlcProduct.productId in installedDlcIds,
    )
}
