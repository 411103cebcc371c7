/*
 * Builds the Components settings page: a content type picker, the installed packages with Remove,
 * and the available packages with Install. ComponentsScreen draws only what ComponentsState holds
 * and sends every user action out through its callbacks. Its only local state is the item that
 * awaits removal confirmation. The download progress and conflict classes describe the optional
 * progress row and the popup that the state can carry.
 */
package com.caltania.cmod.feature.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caltania.cmod.R
import com.caltania.cmod.feature.stores.steam.Accent
import com.caltania.cmod.feature.stores.steam.DangerRed
import com.caltania.cmod.feature.stores.steam.TextPrimary
import com.caltania.cmod.feature.stores.steam.TextSecondary
import com.caltania.cmod.runtime.content.ContentProfile
import com.caltania.cmod.shared.io.StorageUtils
import com.caltania.cmod.shared.ui.focus.rememberSettingsContentNav
import com.caltania.cmod.shared.ui.focus.settingsContentRoot
import com.caltania.cmod.shared.ui.nav.LocalPaneNav

/**
 * A package on the Components page; [key] is its install name (ContentsManager.entryName).
 * [sizeBytes]: its size on disk, or its download's (-1 when the server gives none); null until known.
 */
data class ComponentItem(val key: String, val name: String, val description: String, val sizeBytes: Long? = null)

/**
 * When progress is null or indeterminate is set, the page shows an indeterminate bar. Otherwise
 * progress is drawn as a fraction of the bar.
 */
data class ComponentsDownloadProgress(
    val title: String,
    val detail: String,
    val progress: Float?,
    val indeterminate: Boolean,
)

/**
 * The path that ConflictPopup shows; a non-null conflict in the state keeps the popup on screen.
 */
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
    /**
     * Remove sets this item instead of removing at once, so removal waits for the confirmation
     * popup.
     */
    val itemPendingRemoval = remember { mutableStateOf<ComponentItem?>(null) }
    /**
     * Provides pane navigation built from the bridge, which may be null, to the page's focusable
     * rows.
     */
    CompositionLocalProvider(LocalPaneNav provides rememberSettingsContentNav(bridge)) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .settingsContentRoot(bridge)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Scrolls sideways so that every content type fits. The selected type is drawn in the
            // accent colour.
            Row(Modifier.horizontalScroll(rememberScrollState())) {
                ContentProfile.ContentType.entries.forEach { type ->
                    PageAction(type.typeName, if (type == state.currentType) Accent else TextSecondary) {
                        onContentTypeSelected(type)
                    }
                }
            }
            PageAction(stringResource(R.string.settings_content_install), Accent, onInstallFromFile)
            state.downloadProgress?.let { p ->
                PageRow(p.title, p.detail) {}
                // Either flag alone is enough to fall back to the indeterminate bar.
                if (p.indeterminate || p.progress == null) {
                    LinearProgressIndicator(Modifier.fillMaxWidth(), color = Accent)
                } else {
                    LinearProgressIndicator(
                        progress = { p.progress },
                        modifier = Modifier.fillMaxWidth(),
                        color = Accent,
                    )
                }
            }
            // The empty subtitle leaves the row with a title and the switch only.
            PageRow(stringResource(R.string.settings_content_auto_create_container), "") {
                Switch(checked = state.autoCreateContainer, onCheckedChange = onChangeAutoCreate)
            }
            Header(stringResource(R.string.common_ui_installed))
            state.installed.forEach { item ->
                PageRow(item.name, item.description) {
                    SizeLabel(item)
                    PageAction(stringResource(R.string.common_ui_remove), DangerRed) { itemPendingRemoval.value = item }
                }
            }
            Header(stringResource(R.string.common_ui_available))
            PageAction(stringResource(R.string.settings_content_refresh), TextPrimary, onRefresh)
            state.available.forEach { item ->
                PageRow(item.name, item.description) {
                    SizeLabel(item)
                    PageAction(stringResource(R.string.common_ui_install), Accent) { onInstallRemote(item) }
                }
            }
        }
    }
    /**
     * Each popup helper returns a composable that is invoked at once. It is placed outside the
     * Column, so it is not part of the scrolled content.
     */
    state.conflict?.let { ConflictPopup(it, onDismissConflict)() }
    /**
     * The popup gets the holder so it can clear it, which hides the popup again.
     */
    itemPendingRemoval.value?.let { RemoveConfirmPopup(onRemoveComponent, it, itemPendingRemoval)() }
}

/** The item's size once known; a download whose size the server does not give shows none. */
@Composable
private fun SizeLabel(item: ComponentItem) {
    // Null means the size is not known yet, and -1 means the server gave none; in both cases
    // nothing is shown.
    val size = item.sizeBytes?.takeIf { it >= 0 } ?: return
    Text(StorageUtils.formatBinarySize(size), color = TextSecondary, fontSize = 12.sp)
}
