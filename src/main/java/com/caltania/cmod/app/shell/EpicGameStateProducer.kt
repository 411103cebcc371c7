/*
 * Loads the Epic game row for epicId into Compose produced state, or publishes null without
 * touching the database when the entry is not Epic.
 */
package com.caltania.cmod.app.shell

import androidx.compose.runtime.ProduceStateScope

import com.caltania.cmod.feature.stores.epic.data.EpicGame

internal suspend fun ProduceStateScope<EpicGame?>.produceEpicGameState(
    isEpic: Boolean,
    activity: UnifiedActivity,
    epicId: Int,
) {
    val loadedGame = if (!isEpic) {
        null
    } else {
        activity.db.epicGameDao().getById(epicId)
    }
    value = loadedGame
}
