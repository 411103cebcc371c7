/*
 * Renders a status picker as a divider followed by three options, online, away and invisible. Each
 * option reports the chosen persona state through onSetState and then collapses the picker by
 * writing false into expanded. Because expanded is a MutableState passed in by the caller, that
 * write reaches whatever code reads the same state. Content is an extension on
 * AnimatedVisibilityScope, so it can only be called inside such a scope.
 */
package com.caltania.cmod.feature.stores.steam.friends

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.caltania.cmod.R
import com.caltania.cmod.feature.stores.steam.StatusOnline
import com.caltania.cmod.feature.stores.steam.StatusAway
import com.caltania.cmod.feature.stores.steam.StatusOffline
import com.caltania.cmod.feature.stores.steam.TextSecondary
import com.caltania.cmod.feature.stores.steam.enums.EPersonaState

internal class SelfCardStatusContent(
    private val onSetState: (EPersonaState) -> Unit,
    private val expanded: MutableState<Boolean>,
) {
    @Composable
    fun AnimatedVisibilityScope.Content() {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The spacer and the faint divider, at 15% alpha of TextSecondary, set the options
            // apart from the content above them.
            Spacer(modifier = Modifier.height(8.dp))
            HorizontalDivider(
                color = TextSecondary.copy(alpha = 0.15f),
            )
            StatusOption(
                label = stringResource(R.string.stores_accounts_status_online),
                color = StatusOnline,
                onClick = remember(onSetState) {
                    {
                        // The state is reported before the picker closes, so the callback runs
                        // while expanded is still true.
                        onSetState(EPersonaState.Online)
                        expanded.value = false
                    }
                },
            )
            StatusOption(
                label = stringResource(R.string.stores_accounts_status_away),
                color = StatusAway,
                onClick = remember(onSetState) {
                    {
                        onSetState(EPersonaState.Away)
                        expanded.value = false
                    }
                },
            )
            // Invisible uses the offline colour.
            StatusOption(
                label = stringResource(R.string.stores_accounts_status_invisible),
                color = StatusOffline,
                onClick = remember(onSetState) {
                    {
                        onSetState(EPersonaState.Invisible)
                        expanded.value = false
                    }
                },
            )
        }
    }
}
