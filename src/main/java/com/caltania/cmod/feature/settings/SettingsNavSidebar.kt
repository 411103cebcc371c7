package com.caltania.cmod.feature.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caltania.cmod.R
import com.caltania.cmod.shared.ui.widget.chasingBorder
import com.caltania.cmod.feature.stores.steam.TextPrimary
import com.caltania.cmod.feature.stores.steam.TextSecondary

private val SidebarBg = Color(0xFF161624)
private val SidebarSelected = Color(0xFF262640)

/** The label of each settings page in the sidebar. */
internal fun SettingsNavItem.labelRes(): Int = when (this) {
    SettingsNavItem.CONTAINERS -> R.string.common_ui_containers
    SettingsNavItem.INPUT_CONTROLS -> R.string.common_ui_input_controls
    SettingsNavItem.COMPONENTS -> R.string.settings_content_components
    SettingsNavItem.DRIVERS -> R.string.settings_drivers_title
    SettingsNavItem.STORES -> R.string.common_ui_store
    SettingsNavItem.DEBUG -> R.string.settings_debug_title
    SettingsNavItem.GOOGLE -> R.string.google_cloud_google
    SettingsNavItem.PRESETS -> R.string.container_presets_title
    SettingsNavItem.OTHER -> R.string.common_ui_other
}

/**
 * The settings sidebar: a back row, then one row per page. The selected page is highlighted and,
 * while the controller drives the sidebar ([hasFocus]), outlined unless [bordersPaused].
 */
@Composable
fun SettingsNavSidebar(
    selectedItem: SettingsNavItem,
    hasFocus: Boolean,
    onItemSelected: (SettingsNavItem) -> Unit,
    onBackClick: () -> Unit,
    bordersPaused: Boolean,
) {
    Column(
        modifier = Modifier
            .width(200.dp)
            .fillMaxHeight()
            .background(SidebarBg)
            .verticalScroll(rememberScrollState())
            .padding(8.dp),
    ) {
        SidebarRow(stringResource(R.string.common_ui_back), selected = false, outlined = false, onClick = onBackClick)
        for (item in SettingsNavItem.entries) {
            val selected = item == selectedItem
            SidebarRow(
                label = stringResource(item.labelRes()),
                selected = selected,
                outlined = selected && hasFocus && !bordersPaused,
                onClick = { onItemSelected(item) },
            )
        }
    }
}

@Composable
private fun SidebarRow(label: String, selected: Boolean, outlined: Boolean, onClick: () -> Unit) {
    Text(
        text = label,
        color = if (selected) TextPrimary else TextSecondary,
        fontSize = 14.sp,
        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 2.dp)
            .chasingBorder(active = outlined, cornerRadius = 10.dp, strokeWidth = 2.dp, durationMillis = 2400)
            .clip(RoundedCornerShape(10.dp))
            .background(if (selected) SidebarSelected else Color.Transparent)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 10.dp),
    )
}
