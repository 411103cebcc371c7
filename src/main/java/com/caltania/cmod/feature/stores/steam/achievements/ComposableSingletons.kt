package com.caltania.cmod.feature.stores.steam.achievements

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.caltania.cmod.R
import com.caltania.cmod.feature.stores.steam.TextSecondary

/**
 * Close icon content for the back button of the achievements screen.
 */
internal val closeIconLambda: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Outlined.Close,
        contentDescription = stringResource(R.string.steam_common_back),
        modifier = Modifier.size(20.dp),
        tint = TextSecondary
    )
}
