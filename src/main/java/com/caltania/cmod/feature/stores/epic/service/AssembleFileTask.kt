package com.caltania.cmod.feature.stores.epic.service

import com.caltania.cmod.feature.stores.epic.service.manifest.FileManifest
import java.io.File

/**
 * Assembles a single manifest file from the chunk cache into the install directory.
 */
internal class AssembleFileTask(
    private val manager: EpicDownloadManager,
    private val fileManifest: FileManifest,
    private val chunkCacheDir: File,
    private val installDir: File,
) {
    /**
     * All work is done by the manager's assembleFile; this task only holds its arguments for a
     * later call.
     */
    suspend operator fun invoke(): Result<File> =
        manager.assembleFile(fileManifest, chunkCacheDir, installDir)
}
