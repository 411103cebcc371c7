/*
 * Caches one composable close icon so screens can pass the same lambda instance wherever a
 * no-argument content slot is expected.
 */
package com.caltania.cmod.app.shell

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.caltania.cmod.R

object `ComposableSingletons$WorkshopScreenKt` {

    // lambda_1 has no external captures — safe to cache.
    internal val lambda_1: Function2<Composer, Int, Unit> = composableLambdaInstance(
        1676892222,
        false,
        @Composable {
            // Draws the outlined Close icon at 20 dp, tinted WsTextSecondary, using the localized
            // close string as its accessibility description.
            Icon(
                imageVector = Icons.Outlined.Close,
                contentDescription = stringResource(R.string.common_ui_close),
                modifier = Modifier.size(20.dp),
                tint = WsTextSecondary,
            )
        },
    ) as Function2<Composer, Int, Unit>
}
