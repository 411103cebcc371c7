/*
 * Draws the Other settings page: a row showing the games' language, which opens a picker, and a
 * row that launches the setup wizard. The chosen language is read from PrefManager into local
 * state, and each pick writes both PrefManager and that state, so the row updates at once. The
 * page content is wrapped in a LocalPaneNav built from the host activity's settings nav bridge,
 * which is null when the context is not UnifiedActivity. The picker is a PopupDialog composed
 * after that provider block, so it does not receive that LocalPaneNav value.
 */
package com.caltania.cmod.feature.settings

import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.caltania.cmod.R
import com.caltania.cmod.app.shell.UnifiedActivity
import com.caltania.cmod.feature.stores.steam.Accent
import com.caltania.cmod.feature.stores.steam.TextPrimary
import com.caltania.cmod.feature.stores.steam.utils.PrefManager
import com.caltania.cmod.shared.ui.dialog.PopupDialog
import com.caltania.cmod.shared.ui.focus.rememberSettingsContentNav
import com.caltania.cmod.shared.ui.nav.LocalPaneNav

/** The languages a game can be downloaded and run in, by their store names. */
internal val GAME_LANGUAGES = listOf(
    "english", "french", "german", "italian", "spanish", "latam", "portuguese", "brazilian", "russian",
    "polish", "turkish", "ukrainian", "japanese", "koreana", "schinese", "tchinese", "dutch", "swedish",
)

/** The Other settings page: the games' language and the setup wizard. */
@Composable
fun OtherPage() {
    val context = LocalContext.current
    // Seeded from PrefManager only when first composed; a change made elsewhere shows here only
    // after the page is composed again from scratch.
    var language by remember { mutableStateOf(PrefManager.containerLanguage) }
    var choosing by remember { mutableStateOf(false) }
    // The safe cast gives null for any context that is not a UnifiedActivity, and that null goes
    // to rememberSettingsContentNav.
    val bridge = (context as? UnifiedActivity)?.settingsNavBridge
    CompositionLocalProvider(LocalPaneNav provides rememberSettingsContentNav(bridge)) {
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Header(stringResource(R.string.settings_other_section_integration))
            PageRow(stringResource(R.string.settings_other_game_language_title), language) {
                PageAction(stringResource(R.string.common_ui_change), Accent) { choosing = true }
            }
            PageRow(
                stringResource(R.string.settings_other_setup_wizard_title),
                stringResource(R.string.settings_other_setup_wizard_summary),
            ) {
                PageAction(stringResource(R.string.common_ui_open), Accent) {
                    // The wizard is named by a string in this app's package; if no activity of
                    // that name is declared, startActivity throws ActivityNotFoundException.
                    context.startActivity(
                        Intent().setClassName(context, "com.caltania.cmod.feature.setup.SetupWizardActivity"),
                    )
                }
            }
        }
    }
    if (choosing) {
        PopupDialog(
            title = stringResource(R.string.settings_other_game_language_title),
            message = stringResource(R.string.settings_other_game_language_summary),
            onDismiss = { choosing = false },
            content = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    // The current language is drawn in Accent and the rest in TextPrimary, so with
                    // "french" saved, only french stands out.
                    GAME_LANGUAGES.forEach { name ->
                        PageAction(name, if (name == language) Accent else TextPrimary) {
                            // Saves first, then updates the shown value and closes the picker;
                            // dismissing the picker without a pick leaves both unchanged.
                            PrefManager.containerLanguage = name
                            language = name
                            choosing = false
                        }
                    }
                }
            },
        )
    }
}
