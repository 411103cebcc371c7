/*
 * Shows a list of shortcuts inside an existing ComposeView and passes each user action on to a
 * ShortcutsActionListener. setupShortcutsComposeView installs the composition and the theme.
 * ShortcutsScreen then shows either an empty message or a lazy list, and ShortcutRow draws one
 * entry with its own menu state. Tapping the left part of a row runs the shortcut, while the
 * overflow button opens a menu whose items all close the menu before calling the listener. Nothing
 * here observes the passed list after setContent, so a different list shows only when setContent
 * runs again.
 */
package com.caltania.cmod.feature.shortcuts

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.caltania.cmod.R
import com.caltania.cmod.runtime.container.Shortcut
import com.caltania.cmod.shared.theme.WinNativeTheme
import com.caltania.cmod.shared.theme.winNativeAccent
import com.caltania.cmod.shared.theme.winNativeBackground
import com.caltania.cmod.shared.theme.winNativeOutline
import com.caltania.cmod.shared.theme.winNativePanel
import com.caltania.cmod.shared.theme.winNativeSurface
import com.caltania.cmod.shared.theme.winNativeTextPrimary
import com.caltania.cmod.shared.theme.winNativeTextSecondary

import java.util.Locale

/**
 * Entry point for view-based callers: it replaces whatever content the ComposeView had with the
 * themed shortcuts screen built from the given list and listener.
 */
fun setupShortcutsComposeView(
    composeView: ComposeView,
    shortcuts: List<Shortcut>,
    listener: ShortcutsActionListener,
) {
    // The composition is disposed when the view tree's lifecycle owner is destroyed, not when the
    // view is detached, so remembered state such as an open menu lasts across detach and reattach
    // within that lifecycle.
    composeView.setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
    composeView.setContent {
        WinNativeTheme {
            ShortcutsScreen(shortcuts = shortcuts, listener = listener)
        }
    }
}

/**
 * Lays out a header label above either an empty-state message or the scrolling list of rows.
 */
@Composable
private fun ShortcutsScreen(
    shortcuts: List<Shortcut>,
    listener: ShortcutsActionListener,
) {
    Column(
        modifier =
            Modifier
                .fillMaxSize()
                .background(winNativeBackground)
                .padding(start = 16.dp, top = 16.dp, end = 26.dp, bottom = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Locale.ROOT keeps the uppercasing independent of the device language; a Turkish locale,
        // for example, would otherwise turn "i" into a dotted capital.
        Text(
            text = stringResource(R.string.common_ui_shortcuts).uppercase(Locale.ROOT),
            modifier = Modifier.padding(start = 4.dp),
            color = winNativeTextSecondary,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 1.2.sp,
        )

        // An empty list gets no spacer or LazyColumn, only a centred message whose own 18dp top
        // padding separates it from the header.
        if (shortcuts.isEmpty()) {
            Text(
                text = stringResource(R.string.common_ui_no_items_to_display),
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .padding(top = 18.dp),
                color = winNativeTextSecondary,
                fontSize = 14.sp,
                textAlign = TextAlign.Center,
            )
        } else {
            // The 8dp gap under the header matches the 8dp spacing between rows.
            Spacer(modifier = Modifier.height(8.dp))
            // Inside the Column, fillMaxSize takes only the height left below the header. Keys
            // must be unique across the list, so two file-less shortcuts cannot share a name.
            // Keying also lets a row's remembered menu state stay with its shortcut when rows
            // move.
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Keyed by the shortcut file path, or by its name when it has no file
                items(shortcuts, key = { shortcut -> shortcut.file?.absolutePath ?: shortcut.name }) { shortcut ->
                    ShortcutRow(
                        shortcut = shortcut,
                        listener = listener,
                    )
                }
            }
        }
    }
}

/**
 * One card per shortcut. The weighted left part runs the shortcut when tapped, and the trailing
 * button opens the action menu.
 */
@Composable
private fun ShortcutRow(
    shortcut: Shortcut,
    listener: ShortcutsActionListener,
) {
    // Each row keeps its own menu flag, remembered across recompositions and tied to the row's
    // list key.
    var menuExpanded by remember { mutableStateOf(false) }

    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(winNativeSurface)
                .border(width = 1.dp, color = winNativeOutline, shape = RoundedCornerShape(12.dp))
                .padding(12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With indication = null, a tap on the row draws no ripple or highlight.
        val rowSource = remember { MutableInteractionSource() }
        // weight(1f) gives the clickable area all the width left after the 40dp menu button, so a
        // tap on the button never runs the shortcut.
        Row(
            modifier =
                Modifier
                    .weight(1f)
                    .clickable(interactionSource = rowSource, indication = null) {
                        listener.onRunShortcut(shortcut)
                    },
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A 48dp circular backdrop. A custom bitmap is drawn at 32dp inside it, and the
            // fallback drawable at 24dp tinted with the accent colour.
            Box(
                modifier =
                    Modifier
                        .size(48.dp)
                        .clip(CircleShape)
                        .background(winNativePanel),
                contentAlignment = Alignment.Center,
            ) {
                // Copying into a local val lets the null check smart-cast, which a property read
                // on shortcut cannot guarantee.
                val icon = shortcut.icon
                if (icon != null) {
                    Image(
                        bitmap = icon.asImageBitmap(),
                        contentDescription = null,
                        modifier = Modifier.size(32.dp),
                    )
                } else {
                    // Used whenever the shortcut has no bitmap icon.
                    Icon(
                        painter = painterResource(R.drawable.icon_shortcut),
                        contentDescription = null,
                        modifier = Modifier.size(24.dp),
                        tint = winNativeAccent,
                    )
                }
            }

            Spacer(modifier = Modifier.width(14.dp))

            // weight(1f) lets the text column fill the space after the icon and spacer, which
            // gives the single-line ellipsis a bounded width to cut against.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // A long name is cut to one line ending in an ellipsis instead of wrapping and
                // making the row taller.
                Text(
                    text = shortcut.name,
                    color = winNativeTextPrimary,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                Spacer(modifier = Modifier.height(2.dp))
                // The second line names the shortcut's container, also limited to one line.
                Text(
                    text = shortcut.container.name,
                    color = winNativeTextSecondary,
                    fontSize = 12.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
        }

        // The wrapping Box gives DropdownMenu its anchor, so the menu opens at the overflow button
        // rather than somewhere else in the row.
        Box(contentAlignment = Alignment.TopStart) {
            val menuSource = remember { MutableInteractionSource() }
            Box(
                modifier =
                    Modifier
                        .size(40.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .clickable(interactionSource = menuSource, indication = null) {
                            // The button only opens the menu. It closes through onDismissRequest
                            // or through one of the items.
                            menuExpanded = true
                        },
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = Icons.Outlined.MoreVert,
                    contentDescription = null,
                    tint = winNativeTextPrimary,
                )
            }

            // onDismissRequest runs on a tap outside the menu or a back press and only resets the
            // flag, with no listener call.
            DropdownMenu(
                expanded = menuExpanded,
                onDismissRequest = { menuExpanded = false },
                containerColor = winNativeSurface,
            ) {
                // Every item clears menuExpanded before calling the listener, so the menu is
                // already closed if the listener opens a dialog or changes the list.
                DropdownMenuItem(
                    text = { Text(text = stringResource(R.string.common_ui_edit), color = winNativeTextPrimary) },
                    onClick = {
                        menuExpanded = false
                        listener.onEditShortcut(shortcut)
                    },
                )
                // Passes the shortcut to the listener to be pinned as a home screen shortcut.
                DropdownMenuItem(
                    text = { Text(text = stringResource(R.string.shortcuts_list_add_to_home_screen), color = winNativeTextPrimary) },
                    onClick = {
                        menuExpanded = false
                        listener.onAddToHomeScreen(shortcut)
                    },
                )
                // Removal is left to the listener; this row does not drop itself from the list it
                // was given.
                DropdownMenuItem(
                    text = { Text(text = stringResource(R.string.common_ui_remove), color = winNativeTextPrimary) },
                    onClick = {
                        menuExpanded = false
                        listener.onRemoveShortcut(shortcut)
                    },
                )
                DropdownMenuItem(
                    text = { Text(text = stringResource(R.string.common_ui_export), color = winNativeTextPrimary) },
                    onClick = {
                        menuExpanded = false
                        listener.onExportShortcut(shortcut)
                    },
                )
                DropdownMenuItem(
                    text = { Text(text = stringResource(R.string.common_ui_clone), color = winNativeTextPrimary) },
                    onClick = {
                        menuExpanded = false
                        listener.onCloneShortcut(shortcut)
                    },
                )
                // The items appear in the menu in the order they are declared here, with
                // Properties last.
                DropdownMenuItem(
                    text = { Text(text = stringResource(R.string.common_ui_properties), color = winNativeTextPrimary) },
                    onClick = {
                        menuExpanded = false
                        listener.onShowProperties(shortcut)
                    },
                )
            }
        }
    }
}
