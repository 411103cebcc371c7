package com.caltania.cmod.feature.stores.steam.workshop

import android.content.Context
import java.io.File

/**
 * Where a game's installed Workshop items live: each item's content under mods/<id>, its metadata
 * (title, size, update time, manifest) in mods_meta/<id>.json and its preview image in
 * mod_images/<id>/, all under the game's Workshop folder.
 */
object WorkshopModsGenerator {
    private fun gameDir(ctx: Context, appId: Int) = File(ctx.filesDir, "Steam/workshop/$appId")

    fun contentDir(ctx: Context, appId: Int, publishedFileId: Long): File = File(gameDir(ctx, appId), "mods/$publishedFileId")

    fun metaFile(ctx: Context, appId: Int, publishedFileId: Long): File =
        File(gameDir(ctx, appId), "mods_meta/$publishedFileId.json").apply { parentFile?.mkdirs() }

    /** The ids of the game's installed items: those whose metadata an install wrote (it is written last). */
    fun installedItemIds(ctx: Context, appId: Int): LongArray =
        File(gameDir(ctx, appId), "mods_meta").list().orEmpty()
            .mapNotNull { it.removeSuffix(".json").toLongOrNull() }.toLongArray()

    fun previewFile(ctx: Context, appId: Int, publishedFileId: Long): File =
        File(gameDir(ctx, appId), "mod_images/$publishedFileId/preview.jpg").apply { parentFile?.mkdirs() }

    /** Removes an installed item's content, metadata and preview; false when something stays. */
    fun uninstall(ctx: Context, appId: Int, publishedFileId: Long): Boolean {
        val meta = metaFile(ctx, appId, publishedFileId)
        val preview = previewFile(ctx, appId, publishedFileId)
        val removed = contentDir(ctx, appId, publishedFileId).deleteRecursively() && (!meta.exists() || meta.delete())
        preview.parentFile?.deleteRecursively()
        return removed
    }
}
