/*
 * Maps each Epic game id to EpicService's installed check; if ids repeat, the last game's result
 * wins.
 */
package com.caltania.cmod.app.shell

import android.content.Context

import com.caltania.cmod.feature.stores.epic.data.EpicGame
import com.caltania.cmod.feature.stores.epic.service.EpicService

internal fun buildEpicInstallStateMap(
    apps: List<EpicGame>,
    context: Context,
): Map<Int, Boolean> = apps.associate { it.id to EpicService.isGameInstalled(context, it.id) }
