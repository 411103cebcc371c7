/*
 * Publishes an Epic game's primary image URL, else its icon URL, into produced state; non-Epic
 * titles or unknown ids yield null.
 */
package com.caltania.cmod.app.shell

import androidx.compose.runtime.ProduceStateScope

internal suspend fun ProduceStateScope<String?>.epicArtworkUrl(
    isEpic: Boolean,
    activity: UnifiedActivity,
    epicId: Int,
) {
    if (!isEpic) {
        value = null
        return
    }
    val epicGame = activity.db.epicGameDao().getById(epicId)
    value = epicGame?.primaryImageUrl ?: epicGame?.iconUrl
}
