/*
 * Sets a produceState value to an Epic game's artwork URL, looked up in the database by id. It is
 * null for non-Epic games or when no row matches.
 */
package com.caltania.cmod.app.shell

import androidx.compose.runtime.ProduceStateScope
import com.caltania.cmod.feature.stores.epic.data.EpicGame

internal suspend fun ProduceStateScope<String?>.loadEpicArtworkUrl(
        isEpic: Boolean,
        activity: UnifiedActivity,
        epicId: Int,
) {
        value =
                if (isEpic) {
                        // Prefer the primary image, falling back to the icon URL
                        val game: EpicGame? = activity.db.epicGameDao().getById(epicId)
                        game?.primaryImageUrl ?: game?.iconUrl
                } else {
                        null
                }
}
