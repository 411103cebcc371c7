package com.caltania.cmod.feature.stores.steam.friends

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.caltania.cmod.feature.stores.steam.WsBg
import com.caltania.cmod.feature.stores.steam.CardBorder
import com.caltania.cmod.shared.ui.nav.DialogPaneNav
import com.caltania.cmod.shared.ui.nav.PaneNavRegistry

/**
 * Body of the chat settings dialog: hooks the dialog into pane navigation
 * and shows the settings card.
 */
internal class ChatSettingsDialogPane(
    val registry: PaneNavRegistry,
    val onDismiss: () -> Unit,
    val context: Context,
    val master: MutableState<Boolean>,
    val notifications: MutableState<Boolean>,
    val heads: MutableState<Boolean>,
    val stayRunning: MutableState<Boolean>,
    val autoHide: MutableState<Boolean>,
    val inGame: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // Called first on every composition of this body, so the dialog joins pane navigation with
        // the same onDismiss the card receives.
        DialogPaneNav(registry, onDismiss)
        // The card takes 94% of the available width. The settings are passed as the
        // MutableState holders themselves, not their current values.
        Surface(
            modifier = Modifier.fillMaxWidth(0.94f),
            shape = RoundedCornerShape(18.dp),
            color = WsBg,
            tonalElevation = 0.dp,
            shadowElevation = 0.dp,
            border = androidx.compose.foundation.BorderStroke(1.dp, CardBorder),
            content = {
                ChatSettingsDialogContent(
                    onDismiss,
                    context,
                    master,
                    notifications,
                    heads,
                    stayRunning,
                    autoHide,
                    inGame,
                )()
            },
        )
    }
}
