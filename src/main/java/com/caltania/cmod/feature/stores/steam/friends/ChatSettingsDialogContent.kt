/*
 * Renders the Steam chat settings panel and turns each switch flip into both a UI state change and
 * a persisted setting. The caller owns the six MutableState flags and passes them in, so the
 * dialog only reads and writes them. Each onChange first sets its flag, then calls PrefManager,
 * SteamService or ChatOverlayService, so the screen and the stored setting change together. The
 * master flag gates the enabled state of every other switch, and chat heads also require
 * stay-running. The close button and the toggles carry row and column indices that place them on a
 * navigation grid, with the close button at row 0.
 */
package com.caltania.cmod.feature.stores.steam.friends

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.caltania.cmod.R
import com.caltania.cmod.feature.stores.steam.AccentGlow
import com.caltania.cmod.feature.stores.steam.TextMuted
import com.caltania.cmod.feature.stores.steam.TextPrimary
import com.caltania.cmod.feature.stores.steam.Accent
import com.caltania.cmod.feature.stores.steam.CardBorder
import com.caltania.cmod.feature.stores.steam.chat.ChatOverlayService
import com.caltania.cmod.feature.stores.steam.service.SteamService
import com.caltania.cmod.feature.stores.steam.utils.PrefManager
import com.caltania.cmod.shared.ui.nav.paneNavItem

/**
 * Content of the chat settings dialog: a header row and two columns of toggles.
 */
class ChatSettingsDialogContent(
    private val onDismiss: () -> Unit,
    private val context: Context,
    private val master: MutableState<Boolean>,
    private val notifications: MutableState<Boolean>,
    private val heads: MutableState<Boolean>,
    private val stayRunning: MutableState<Boolean>,
    private val autoHide: MutableState<Boolean>,
    private val inGame: MutableState<Boolean>,
) {

    /**
     * Called like a function from a composable scope; reading each flag's value here subscribes
     * this composition, so it recomposes whenever the caller's state changes.
     */
    @Composable
    operator fun invoke() {
    Column(modifier = Modifier.fillMaxWidth()) {
        // The title's weight(1f) takes the leftover width, which keeps the close button at the end
        // and makes a long title ellipsize on one line instead of pushing the button off.
        Row(
            Modifier.fillMaxWidth().padding(start = 16.dp, top = 10.dp, end = 8.dp, bottom = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Box(
                Modifier.size(34.dp).clip(RoundedCornerShape(9.dp)).background(Accent.copy(alpha = 0.16f)),
                contentAlignment = Alignment.Center,
            ) {
                // Decorative badge icon, so it has no content description; the close icon below
                // does have one.
                Icon(
                    Icons.Outlined.Settings,
                    contentDescription = null,
                    modifier = Modifier.size(19.dp),
                    tint = AccentGlow,
                )
            }
            Text(
                stringResource(R.string.steam_chat_settings_title),
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.titleSmall,
                color = TextPrimary,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Dismiss is wired to the button click and to the pane navigation item at row 0,
            // column 0, which puts it above the toggle grid that starts at row 1.
            IconButton(
                onClick = onDismiss,
                modifier = Modifier.size(36.dp).paneNavItem(onClick = onDismiss, row = 0, column = 0),
            ) {
                Icon(
                    Icons.Default.Close,
                    contentDescription = stringResource(R.string.common_ui_close),
                    modifier = Modifier.size(18.dp),
                    tint = TextMuted,
                )
            }
        }
        HorizontalDivider(thickness = 0.5.dp, color = CardBorder)

        // Two equal-weight columns; the indices below follow this layout, e.g. in-game is the
        // second switch of the right column, so rowIndex 2, columnIndex 1.
        Row(
            modifier = Modifier.padding(18.dp).fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(20.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                // The master switch gets no enabled argument, so it stays usable while off and is
                // the only way to bring the other switches back. Its closure is rebuilt only when
                // context changes.
                ChatSettingToggle(
                    stringResource(R.string.steam_chat_setting_service),
                    stringResource(R.string.steam_chat_setting_service_desc),
                    master.value,
                    rowIndex = 1,
                    columnIndex = 0,
                    isMaster = true,
                    onChange = remember(context) {
                        { value: Boolean ->
                            master.value = value
                            // Besides updating the UI flag, the master switch goes through
                            // SteamService rather than PrefManager.
                            SteamService.setChatServiceEnabled(context, value)
                            // Ends the lambda on Unit so it returns Unit whatever
                            // setChatServiceEnabled returns.
                            Unit
                        }
                    },
                )
                // Disabled while master is off; turning master off greys this out but leaves
                // notifications.value and the stored preference unchanged.
                ChatSettingToggle(
                    label = stringResource(R.string.steam_chat_setting_notifications),
                    description = stringResource(R.string.steam_chat_setting_notifications_desc),
                    checked = notifications.value,
                    rowIndex = 2,
                    columnIndex = 0,
                    enabled = master.value,
                    onChange = remember {
                        { value: Boolean ->
                            notifications.value = value
                            PrefManager.setChatNotificationsEnabled(value)
                        }
                    },
                )
                // Needs both master and stay-running, e.g. master on with stay-running off leaves
                // this switch disabled. Its closure is keyed on context and on this instance.
                ChatSettingToggle(
                    label = stringResource(R.string.steam_chat_setting_heads),
                    description = stringResource(R.string.steam_chat_setting_heads_desc),
                    checked = heads.value,
                    rowIndex = 3,
                    columnIndex = 0,
                    enabled = master.value && stayRunning.value,
                    onChange = remember(context, this) {
                        { value: Boolean ->
                            if (value) {
                                // Enabling is split on overlay permission. Only when it is already
                                // granted do the flag, preference and overlay service change.
                                if (android.provider.Settings.canDrawOverlays(context)) {
                                    heads.value = true
                                    PrefManager.setChatHeadsEnabled(true)
                                    ChatOverlayService.start(context)
                                } else {
                                    // Without overlay permission, send the user to the system grant screen.
                                    runCatching {
                                        // In this branch heads.value stays false, so the switch
                                        // does not flip; after granting, the user has to toggle it
                                        // again. NEW_TASK is added because context need not be an
                                        // Activity, and runCatching drops any failure to start the
                                        // settings screen.
                                        context.startActivity(
                                            Intent(
                                                android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                                Uri.parse("package:${context.packageName}"),
                                            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                                        )
                                    }
                                }
                            } else {
                                // Turning heads off needs no permission check: it clears the flag,
                                // stores false and stops the overlay service.
                                heads.value = false
                                PrefManager.setChatHeadsEnabled(false)
                                ChatOverlayService.stop(context)
                            }
                        }
                    },
                )
            }
            Column(modifier = Modifier.weight(1f)) {
                // The switches in this column are gated by master alone.
                ChatSettingToggle(
                    label = stringResource(R.string.steam_chat_setting_autohide),
                    description = stringResource(R.string.steam_chat_setting_autohide_desc),
                    checked = autoHide.value,
                    rowIndex = 1,
                    columnIndex = 1,
                    enabled = master.value,
                    onChange = remember {
                        { value: Boolean ->
                            autoHide.value = value
                            // Stores the auto-hide choice for chat heads; it is enabled
                            // independently of whether heads are on.
                            PrefManager.setChatHeadsAutoHide(value)
                        }
                    },
                )
                // In-game chat follows the same pattern: set the flag, then persist through
                // PrefManager.
                ChatSettingToggle(
                    label = stringResource(R.string.steam_chat_setting_ingame),
                    description = stringResource(R.string.steam_chat_setting_ingame_desc),
                    checked = inGame.value,
                    rowIndex = 2,
                    columnIndex = 1,
                    enabled = master.value,
                    onChange = remember {
                        { value: Boolean ->
                            inGame.value = value
                            PrefManager.setChatInGameEnabled(value)
                        }
                    },
                )
                // Turning this off disables the chat heads switch on the next recomposition, but
                // it does not clear heads or stop the overlay service.
                ChatSettingToggle(
                    label = stringResource(R.string.steam_chat_setting_stay_running),
                    description = stringResource(R.string.steam_chat_setting_stay_running_desc),
                    checked = stayRunning.value,
                    rowIndex = 3,
                    columnIndex = 1,
                    enabled = master.value,
                    onChange = remember {
                        { value: Boolean ->
                            stayRunning.value = value
                            // Persists whether chat keeps running after exit; only this preference
                            // is written here.
                            PrefManager.setChatStayRunningOnExit(value)
                        }
                    },
                )
            }
        }
    }
    }
}
