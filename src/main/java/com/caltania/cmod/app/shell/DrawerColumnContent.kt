/*
 * Renders the contents of a side drawer as one scrolling column with these sections from top to
 * bottom: a library layout picker, an immersive mode switch with blur options beneath it, two
 * action cards, store visibility chips, content type chips and an exit card. None of the state
 * lives here. Current values come in through the constructor and the two snapshot maps, and each
 * tap is passed to the matching callback so the caller can update its own state. The caller owns
 * the maps, and a key that is missing reads as off.
 */
package com.caltania.cmod.app.shell

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Apps
import androidx.compose.material.icons.outlined.IosShare
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caltania.cmod.R

/**
 * Implements the composable function type, so an instance can be passed anywhere a composable
 * lambda is expected and is drawn when invoke runs. The plain Boolean and LibraryLayoutMode fields
 * are fixed when the instance is built, so a new instance is needed to show a changed value. The
 * two SnapshotStateMap fields are read during composition, so writes to them cause a recomposition
 * even on the same instance.
 */
internal class DrawerColumnContent(
    private val activity: UnifiedActivity,
    private val immersiveMode: Boolean,
    private val onImmersiveModeChanged: (Boolean) -> Unit,
    private val onExportAll: () -> Unit,
    private val onShowShortcuts: () -> Unit,
    private val onExitApp: () -> Unit,
    private val libraryLayoutMode: LibraryLayoutMode,
    private val onLibraryLayoutSelected: (LibraryLayoutMode) -> Unit,
    private val immersiveBlur: Boolean,
    private val onImmersiveBlurChanged: (Boolean) -> Unit,
    private val storeVisible: SnapshotStateMap<String, Boolean>,
    private val onStoreVisibleChanged: (String, Boolean) -> Unit,
    private val contentFilters: SnapshotStateMap<String, Boolean>,
    private val onContentFiltersChanged: (String, Boolean) -> Unit,
) : @Composable () -> Unit {
    /**
     * Builds the whole drawer in a single Column. Each section is a header Text, a spacer and then
     * its controls, with spacers between sections setting the vertical rhythm.
     */
    @Composable
    override fun invoke() {
        // Modifier order matters here. The navigation bar inset comes before verticalScroll, so
        // the scrolling viewport ends above the bar. The 20dp padding comes after it, so it pads
        // the scrolled content instead of shrinking the viewport.
        Column(
            modifier =
                Modifier
                    .fillMaxHeight()
                    // Keep the drawer below the Android navigation / gesture bar.
                    .navigationBarsPadding()
                    .verticalScroll(rememberScrollState())
                    .padding(20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // ── Library layout section ───────────────────────────────────
            Text(
                text = stringResource(R.string.library_games_layouts_header),
                modifier = Modifier.padding(bottom = 4.dp),
                color = TextSecondary,
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 1.4.sp,
            )
            Spacer(modifier = Modifier.height(8.dp))
            // Each of the three buttons has weight 1f, so they split the width left over after the
            // two 8dp gaps. On a 280dp row, for example, each button is (280 - 16) / 3 = 88dp
            // wide.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Selecting a layout only reports the newly selected mode.
                activity.DrawerFilterButton(
                    "4-Grid",
                    libraryLayoutMode == LibraryLayoutMode.GRID_4,
                    Modifier.weight(1f),
                ) { if (it) onLibraryLayoutSelected(LibraryLayoutMode.GRID_4) }

                // This button is the only layout button given an explicit 11sp font size; the
                // other two use the button's default. A false value from any layout button is
                // dropped, so no callback here can clear the layout choice.
                activity.DrawerFilterButton(
                    stringResource(R.string.library_games_layout_carousel),
                    libraryLayoutMode == LibraryLayoutMode.CAROUSEL,
                    Modifier.weight(1f),
                    fontSize = 11.sp,
                ) { if (it) onLibraryLayoutSelected(LibraryLayoutMode.CAROUSEL) }

                activity.DrawerFilterButton(
                    stringResource(R.string.library_games_layout_list),
                    libraryLayoutMode == LibraryLayoutMode.LIST,
                    Modifier.weight(1f),
                ) { if (it) onLibraryLayoutSelected(LibraryLayoutMode.LIST) }
            }
            Spacer(modifier = Modifier.height(16.dp))
            // ── View options (immersive mode etc.) ───────────────────────
            Text(
                text = stringResource(R.string.library_games_view_options_header),
                modifier = Modifier.padding(bottom = 4.dp),
                color = TextSecondary,
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 1.4.sp,
            )
            Spacer(modifier = Modifier.height(8.dp))
            // The switch passes its new state straight to the caller. The card shows the change
            // only after the caller builds this content again with the new immersiveMode value.
            activity.DrawerSwitchCard(
                title = stringResource(R.string.library_games_immersive_mode),
                subtitle = stringResource(R.string.library_games_immersive_mode_description),
                checked = immersiveMode,
                onCheckedChange = onImmersiveModeChanged,
            )
            // Sub-options are shown only while Immersive Mode is on.
            AnimatedVisibility(
                visible = immersiveMode,
            ) {
                // When immersiveMode turns false, the blur options leave through the exit
                // animation. Nothing here resets immersiveBlur, so the caller's value is shown
                // again as it was when the section reappears.
                DrawerBlurOptions(
                    activity = activity,
                    immersiveBlur = immersiveBlur,
                    onImmersiveBlurChanged = onImmersiveBlurChanged,
                )
            }
            Spacer(modifier = Modifier.height(12.dp))
            // Action cards hold no state and forward their click unchanged. This one opens
            // shortcuts through onShowShortcuts.
            activity.DrawerActionCard(
                icon = Icons.Outlined.Apps,
                label = stringResource(R.string.common_ui_shortcuts),
                onClick = onShowShortcuts,
            )
            Spacer(modifier = Modifier.height(8.dp))
            // Triggers onExportAll with no arguments; this class does not know what is exported or
            // how.
            activity.DrawerActionCard(
                icon = Icons.Outlined.IosShare,
                label = stringResource(R.string.shortcuts_export_to_frontend),
                onClick = onExportAll,
            )
            // ── Stores ────────────────────────────────────────────────────
            // Per-store visibility filters; toggling one calls back into the parent.
            Spacer(modifier = Modifier.height(16.dp))
            Text(
                text = stringResource(R.string.stores_accounts_stores_header),
                modifier = Modifier.padding(bottom = 4.dp),
                color = TextSecondary,
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 1.4.sp,
            )
            Spacer(modifier = Modifier.height(8.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // A chip shows as selected only when the map holds exactly true for its key, so a
                // missing key and false look the same. Unlike the layout buttons, both true and
                // false are forwarded, so switching a store off is reported too. The key strings
                // must match the keys the caller uses in storeVisible.
                activity.DrawerFilterButton(
                    "Steam",
                    storeVisible["steam"] == true,
                    Modifier.weight(1f),
                ) { onStoreVisibleChanged("steam", it) }

                activity.DrawerFilterButton(
                    "Epic",
                    storeVisible["epic"] == true,
                    Modifier.weight(1f),
                ) { onStoreVisibleChanged("epic", it) }
            }
            Spacer(modifier = Modifier.height(8.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Uses the same pattern as the chips above with the key "gog". It sits alone in a
                // row paired with an empty weighted spacer.
                activity.DrawerFilterButton(
                    "GOG",
                    storeVisible["gog"] == true,
                    Modifier.weight(1f),
                ) { onStoreVisibleChanged("gog", it) }

                // Empty weighted slot keeps the single chip at the same width as the chips above.
                Spacer(modifier = Modifier.weight(1f))
            }
            Spacer(modifier = Modifier.height(16.dp))
            Text(
                text = stringResource(R.string.settings_content_types_header),
                modifier = Modifier.padding(bottom = 4.dp),
                color = TextSecondary,
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 1.4.sp,
            )
            Spacer(modifier = Modifier.height(8.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The content type chips work like the store chips but use contentFilters and
                // onContentFiltersChanged. The keys are "games", "dlc", "applications" and
                // "tools", and a missing key shows as unselected.
                activity.DrawerFilterButton(
                    "Games",
                    contentFilters["games"] == true,
                    Modifier.weight(1f),
                ) { onContentFiltersChanged("games", it) }

                activity.DrawerFilterButton(
                    "DLC",
                    contentFilters["dlc"] == true,
                    Modifier.weight(1f),
                ) { onContentFiltersChanged("dlc", it) }
            }
            Spacer(modifier = Modifier.height(8.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The second row keeps two chips per row, so all four content chips are the same
                // width as the two above.
                activity.DrawerFilterButton(
                    "Applications",
                    contentFilters["applications"] == true,
                    Modifier.weight(1f),
                ) { onContentFiltersChanged("applications", it) }

                activity.DrawerFilterButton(
                    "Tools",
                    contentFilters["tools"] == true,
                    Modifier.weight(1f),
                ) { onContentFiltersChanged("tools", it) }
            }
            Spacer(modifier = Modifier.height(20.dp))
            // The divider is TextSecondary at 15 percent alpha. It sets the exit card apart from
            // the filter sections above.
            HorizontalDivider(
                color = TextSecondary.copy(alpha = 0.15f),
            )
            Spacer(modifier = Modifier.height(16.dp))
            // The exit card is always the last item in the column, so the user has to scroll past
            // every filter section to reach it on short screens.
            activity.DrawerExitAppCard(onExitApp)
        }
    }
}
