package com.caltania.cmod.feature.stores.epic.service

import android.content.Context
import com.caltania.cmod.feature.stores.epic.data.EpicGame
import com.caltania.cmod.feature.stores.epic.service.manifest.FileManifest
import com.caltania.cmod.feature.stores.steam.data.DownloadInfo
import com.caltania.cmod.feature.stores.steam.enums.DownloadPhase
import java.io.File
import javax.inject.Inject
import timber.log.Timber

/** Checks an installed game's files against its manifest and repairs the ones that differ. */
class EpicVerifyManager @Inject constructor(
    private val epicManager: EpicManager,
    private val epicDownloadManager: EpicDownloadManager,
) {
    /** Files of [installDir] missing, of another size or with another SHA-1 than [files] give. */
    fun findBadFiles(installDir: File, files: List<FileManifest>): List<FileManifest> =
        files.filter { fm ->
            val file = File(installDir, fm.filename)
            !file.isFile || file.length() != fm.fileSize || !EpicDownloadManager.sha1(file).contentEquals(fm.hash)
        }

    /** Verifies [game] against its installed build and re-downloads the bad files; returns how many. */
    suspend fun verifyGame(context: Context, game: EpicGame, downloadInfo: DownloadInfo): Int {
        val result = epicManager.fetchManifest(game).getOrThrow()
        val manifest = epicManager.loadInstalledManifest(game) ?: result.manifest
        // The installed build's chunks, which the live build's CDN serves too.
        val installed = EpicManager.ManifestResult(manifest, result.bytes, result.cdnUrls, game.version)
        val installDir = File(game.installPath)
        downloadInfo.updateStatus(DownloadPhase.VERIFYING)
        val bad = findBadFiles(installDir, manifest.fileManifestList.elements)
        Timber.tag("Epic").i("Verify ${game.appName}: ${bad.size} of ${manifest.fileManifestList.elements.size} files need repair")
        if (bad.isNotEmpty()) {
            downloadInfo.updateStatus(DownloadPhase.DOWNLOADING)
            epicDownloadManager.repairFiles(context, game, installed, bad, installDir, downloadInfo)
        }
        return bad.size
    }
}
