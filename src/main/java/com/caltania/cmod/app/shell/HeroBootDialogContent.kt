/*
 * Shows a three-option boot picker dialog whose selection lives in a caller-owned MutableState,
 * and reports the chosen HeroBootChoice through onConfirm. Clicking a row writes that row's choice
 * into the state, and the rows recompose from it. Confirm can come from the footer or from
 * DialogPaneNav, and both read choice.value only when invoked. Back from either source calls
 * onDismissRequest.
 */
package com.caltania.cmod.app.shell

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DesktopWindows
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.caltania.cmod.R
import com.caltania.cmod.shared.ui.dialog.PopupDialog
import com.caltania.cmod.shared.ui.nav.LocalPaneNav
import com.caltania.cmod.shared.ui.nav.PaneNavRegistry

/**
 * The function only reads and writes choice and never creates it, so the initial selection is
 * whatever the caller put in the state.
 */
@androidx.compose.runtime.Composable
internal fun HeroBootDialogContent(
        registry: PaneNavRegistry,
        onDismissRequest: () -> Unit,
        onConfirm: (UnifiedActivity.HeroBootChoice) -> Unit,
        title: String,
        choice: MutableState<UnifiedActivity.HeroBootChoice>,
        activity: UnifiedActivity,
        test32: String,
        test64: String
) {
    // Puts registry into LocalPaneNav for everything composed inside, which includes DialogPaneNav
    // and the PopupDialog content.
    androidx.compose.runtime.CompositionLocalProvider(LocalPaneNav provides registry) {
        // Receives the same back and confirm callbacks as the footer, so both paths dismiss or
        // confirm identically.
        com.caltania.cmod.shared.ui.nav.DialogPaneNav(
                registry = registry,
                onBack = onDismissRequest,
                onConfirm = { onConfirm(choice.value) }
        )
        // The width is kept between 220 and 290 dp whatever the titles' lengths.
        PopupDialog(
            title = title,
            icon = Icons.Outlined.DesktopWindows,
            accentColor = Accent,
            modifier = Modifier.widthIn(min = 220.dp, max = 290.dp),
            content = {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    // Only one row ever shows as selected, because each row compares choice.value
                    // to its own value. For example, clicking the Cube32 row sets Cube32 and
                    // deselects this row.
                    activity.HeroBootOptionRow(
                        title = stringResource(R.string.hero_boot_to_desktop_title),
                        selected = choice.value == UnifiedActivity.HeroBootChoice.Desktop,
                        onClick = { choice.value = UnifiedActivity.HeroBootChoice.Desktop }
                    )
                    // Unlike the first row, this title comes from the test32 parameter rather than
                    // a string resource.
                    activity.HeroBootOptionRow(
                        title = test32,
                        selected = choice.value == UnifiedActivity.HeroBootChoice.Cube32,
                        onClick = { choice.value = UnifiedActivity.HeroBootChoice.Cube32 }
                    )
                    // Its title likewise comes from the test64 parameter.
                    activity.HeroBootOptionRow(
                        title = test64,
                        selected = choice.value == UnifiedActivity.HeroBootChoice.Cube64,
                        onClick = { choice.value = UnifiedActivity.HeroBootChoice.Cube64 }
                    )
                }
            },
            footer = {
                activity.HeroLaunchConfirmFooter(
                    onBack = onDismissRequest,
                    onConfirm = { onConfirm(choice.value) }
                )
            }
        )
    }
}
