package com.caltania.cmod.feature.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.caltania.cmod.R
import com.caltania.cmod.feature.stores.steam.Accent
import com.caltania.cmod.feature.stores.steam.DangerRed
import com.caltania.cmod.feature.stores.steam.TextPrimary
import com.caltania.cmod.feature.stores.steam.TextSecondary
import com.caltania.cmod.runtime.content.ContentProfile
import com.caltania.cmod.shared.ui.focus.settingsContentRoot

/** A package on the Components page; [key] is its install name (ContentsManager.entryName). */
data class ComponentItem(val key: String, val name: String, val description: String)

data class ComponentsDownloadProgress(val title: String, val detail: String, val progress: Float?, val indeterminate: Boolean)

data class ComponentsConflict(val path: String)

/** The Components page: a content type, its installed packages (remove) and the remote ones (install). */
@Composable
fun ComponentsScreen(
    bridge: SettingsNavBridge?,
    state: ComponentsState,
    onContentTypeSelected: (ContentProfile.ContentType) -> Unit,
    onInstallFromFile: () -> Unit,
    onInstallRemote: (ComponentItem) -> Unit,
    onRemoveComponent: (ComponentItem) -> Unit,
    onDismissConflict: () -> Unit,
    onChangeAutoCreate: (Boolean) -> Unit,
    onRefresh: () -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxSize().settingsContentRoot(bridge).verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(Modifier.horizontalScroll(rememberScrollState())) {
            ContentProfile.ContentType.entries.forEach { type ->
                PageAction(type.typeName, if (type == state.currentType) Accent else TextSecondary) { onContentTypeSelected(type) }
            }
        }
        PageAction(stringResource(R.string.settings_content_install), Accent, onInstallFromFile)
        PageRow(stringResource(R.string.settings_content_auto_create_container), "") {
            Switch(checked = state.autoCreateContainer, onCheckedChange = onChangeAutoCreate)
        }
        Header(stringResource(R.string.common_ui_installed))
        state.installed.forEach { item ->
            PageRow(item.name, item.description) {
                PageAction(stringResource(R.string.common_ui_remove), DangerRed) { onRemoveComponent(item) }
            }
        }
        Header(stringResource(R.string.common_ui_available))
        PageAction(stringResource(R.string.settings_content_refresh), TextPrimary, onRefresh)
        state.available.forEach { item ->
            PageRow(item.name, item.description) {
                PageAction(stringResource(R.string.common_ui_install), Accent) { onInstallRemote(item) }
            }
        }
    }
    state.conflict?.let { ConflictPopup(it, onDismissConflict)() }
}
