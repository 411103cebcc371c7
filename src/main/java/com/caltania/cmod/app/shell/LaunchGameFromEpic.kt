/*
 * Passes an Epic launch intent unchanged to the activity's launchGame method.
 */
package com.caltania.cmod.app.shell

import android.content.Context
import android.content.Intent

internal fun UnifiedActivity.launchGameFromEpic(
    context: Context,
    intent: Intent,
) {
    launchGame(context, intent)
}
