/*
 * Draws a DLC picker inside an animated-visibility block: a divider, an optional select-all row,
 * then a height-capped scrolling list with one row per DLC. Nothing is stored here. Flags, the
 * selected id set and callbacks all come from the constructor, and each tap only calls
 * onToggleSelectAll or onToggleDlc, so the caller must update its state and recompose for a
 * checkbox to change. Installed DLCs show as locked, checked rows, while the others are bound to
 * selectedDlcIds. Rows that accept input also register as pane navigation items, with the
 * select-all row at 3 and list rows from 4.
 */
package com.caltania.cmod.app.shell

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caltania.cmod.R
import com.caltania.cmod.shared.io.StorageUtils
import com.caltania.cmod.shared.ui.nav.paneNavItem

/**
 * selectableDlcs only decides whether the select-all row is drawn; dlcs is the list that is
 * rendered. allSelected drives both the header checkbox and its label.
 */
internal class StoreDlcAnimatedContent(
    private val selectableDlcs: List<StoreDlcItem>,
    private val selectionEnabled: Boolean,
    private val onToggleSelectAll: () -> Unit,
    private val maxListHeight: Dp,
    private val allSelected: Boolean,
    private val dlcs: List<StoreDlcItem>,
    private val onToggleDlc: (Int) -> Unit,
    private val selectedDlcIds: Set<Int>
) {
    /**
     * Reads only the constructor values on each composition, so the output is fully determined by
     * what the caller passed in.
     */
    @Composable
    fun invoke(
        p1: AnimatedVisibilityScope
    ) {
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            StoreDlcDivider()
            // With an empty selectableDlcs the header and its trailing divider are both skipped,
            // leaving the first divider directly above the list.
            if (selectableDlcs.isNotEmpty()) {
                Row(
                    modifier =
                        Modifier.fillMaxWidth()
                            .then(
                                if (selectionEnabled) {
                                    Modifier.paneNavItem(
                                        8.dp,
                                        onClick = onToggleSelectAll,
                                        row = 3,
                                        column = 0
                                    )
                                } else {
                                    Modifier
                                }
                            )
                            .clickable(
                                enabled = selectionEnabled,
                                onClick = onToggleSelectAll
                            )
                            .padding(horizontal = 6.dp, vertical = 0.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The checkbox ignores the value it is handed and just fires the toggle, so
                    // the caller must flip its state based on allSelected.
                    Checkbox(
                        checked = allSelected,
                        onCheckedChange = { onToggleSelectAll() },
                        enabled = selectionEnabled,
                        colors =
                            CheckboxDefaults.colors(
                                checkedColor = StoreAccent,
                                uncheckedColor = StoreTextSecondary,
                                checkmarkColor = Color.White
                            )
                    )
                    Text(
                        text =
                            stringResource(
                                if (allSelected) {
                                    R.string.common_ui_deselect_all
                                } else {
                                    R.string.common_ui_select_all
                                }
                            ),
                        modifier = Modifier.weight(1f),
                        color = StoreTextPrimary,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }
                StoreDlcDivider()
            }
            // The list grows with its content up to maxListHeight and then scrolls.
            // rememberScrollState keeps the scroll position across recompositions.
            Column(
                modifier =
                    Modifier.fillMaxWidth()
                        .heightIn(max = maxListHeight)
                        .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Dividers are drawn only between rows, so n items give n - 1 dividers inside the
                // list.
                dlcs.forEachIndexed { index, dlc ->
                    if (index > 0) {
                        StoreDlcDivider()
                    }
                    Row(
                        modifier =
                            Modifier.fillMaxWidth()
                                .then(
                                    if (!dlc.isInstalled && selectionEnabled) {
                                        // Row numbers start at 4 so they come after the select-all
                                        // row at 3. For example, the third DLC (index 2) is row 6,
                                        // and numbering starts at 4 even when the header is
                                        // absent. The clickable needs no enabled flag because this
                                        // branch already requires selectionEnabled.
                                        Modifier.paneNavItem(
                                            8.dp,
                                            onClick = { onToggleDlc(dlc.id) },
                                            row = index + 4,
                                            column = 0
                                        ).clickable(
                                            onClick = { onToggleDlc(dlc.id) }
                                        )
                                    } else {
                                        Modifier
                                    }
                                )
                                .padding(horizontal = 6.dp, vertical = 0.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        if (dlc.isInstalled) {
                            // Installed items are always shown checked and cannot be toggled. The
                            // same color is given for the checked and disabled-checked states, so
                            // the disabled box keeps that fill.
                            Checkbox(
                                checked = true,
                                onCheckedChange = {},
                                enabled = false,
                                colors =
                                    CheckboxDefaults.colors(
                                        checkedColor = Color(0xFF38D77A),
                                        checkmarkColor = Color.White,
                                        disabledCheckedColor = Color(0xFF38D77A)
                                    )
                            )
                        } else {
                            // Selection is by id membership, so two entries in dlcs with the same
                            // id show and toggle together.
                            val isSelected = selectedDlcIds.contains(dlc.id)
                            Checkbox(
                                checked = isSelected,
                                onCheckedChange = { onToggleDlc(dlc.id) },
                                enabled = selectionEnabled,
                                colors =
                                    CheckboxDefaults.colors(
                                        checkedColor = StoreAccent,
                                        uncheckedColor = StoreTextSecondary,
                                        checkmarkColor = Color.White
                                    )
                            )
                        }
                        // The name takes the remaining width through weight. It wraps to at most
                        // two lines and then ends with an ellipsis, so the size label keeps its
                        // space.
                        Text(
                            text = dlc.name,
                            modifier = Modifier.weight(1f),
                            color = StoreTextPrimary,
                            fontSize = 13.sp,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 2
                        )
                        // Only a positive size is formatted. A downloadSize of 0 or below shows a
                        // dash, for example 0 gives "—".
                        val sizeLabel =
                            if (dlc.downloadSize > 0) {
                                StorageUtils.formatBinarySize(dlc.downloadSize)
                            } else {
                                "—"
                            }
                        Text(
                            text = sizeLabel,
                            modifier = Modifier.padding(horizontal = 10.dp),
                            color = StoreTextSecondary,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                    }
                }
            }
        }
    }
}
