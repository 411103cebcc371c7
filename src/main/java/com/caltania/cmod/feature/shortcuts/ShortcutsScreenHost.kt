/*
 * Shows the launcher list and its popups in one full-window dialog. Its content is a frame with
 * two compose views: the list, and a popup layer drawn over it. show() and every later refresh()
 * load the launchers through a new ContainerManager and render them with this host as the
 * listener. Only one popup exists at a time, because each popup() call replaces the popup layer's
 * content. The settings and properties screens open as separate dialogs of their own.
 */
package com.caltania.cmod.feature.shortcuts

import android.content.Context
import android.content.Intent
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatDialog
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.caltania.cmod.R
import com.caltania.cmod.app.shell.DangerRed
import com.caltania.cmod.app.shell.UnifiedActivity
import com.caltania.cmod.runtime.container.ContainerManager
import com.caltania.cmod.runtime.container.Shortcut
import com.caltania.cmod.runtime.display.XServerDisplayActivity
import com.caltania.cmod.shared.theme.WinNativeTheme
import com.caltania.cmod.shared.ui.dialog.PopupDialog
import com.caltania.cmod.shared.ui.dialog.WinNativeDialogButton
import com.caltania.cmod.shared.ui.dialog.WinNativeShortcutPropertiesContent
import com.caltania.cmod.shared.ui.toast.WinToast
import java.io.File
import java.util.UUID

/**
 * Shows the launchers of every container full-screen over the hub, in a dialog Back closes, and
 * carries out the list's taps and menu items through the app's own launch, settings, pinning,
 * removal and export code. The list is read again after a change.
 */
class ShortcutsScreenHost(private val activity: UnifiedActivity) : ShortcutsActionListener {
    /**
     * setupShortcutsComposeView fills this view again on every refresh().
     */
    private val listView = ComposeView(activity)

    /** The confirm and container popups; empty content while none shows. */
    private val popupView = ComposeView(activity)

    /**
     * The popup view is added after the list, so the FrameLayout draws it on top.
     */
    private val dialog = AppCompatDialog(activity).apply {
        setContentView(FrameLayout(activity).apply {
            addView(listView)
            addView(popupView)
        })
    }

    fun show() {
        // The list content is set before the dialog first appears, so it never opens empty.
        refresh()
        dialog.show()
        // The window fills the screen with a transparent background, so only the compose content
        // is visible.
        dialog.window?.apply {
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            setBackgroundDrawableResource(android.R.color.transparent)
        }
    }

    /**
     * A new ContainerManager is built on each call, so each refresh reads the containers' current
     * launchers.
     */
    private fun refresh() = setupShortcutsComposeView(listView, ContainerManager(activity).loadShortcuts(), this)

    /** Shows [content] over the list; the lambda it gets closes it. */
    private fun popup(content: @Composable (close: () -> Unit) -> Unit) {
        // Closing swaps in an empty composable, so nothing is drawn over the list. Opening another
        // popup replaces this one in the same way.
        val close = { popupView.setContent {} }
        popupView.setContent { WinNativeTheme { content(close) } }
    }

    override fun onRunShortcut(shortcut: Shortcut) {
        // The display activity is handed the launcher's container id and its .desktop file path.
        // launchGame on the hub starts it.
        val intent = Intent(activity, XServerDisplayActivity::class.java)
            .putExtra(XServerDisplayActivity.EXTRA_CONTAINER_ID, shortcut.container.id)
            .putExtra(XServerDisplayActivity.EXTRA_SHORTCUT_PATH, shortcut.file.path)
        activity.launchGame(activity, intent)
    }

    override fun onEditShortcut(shortcut: Shortcut) {
        // Any exception while building or showing the settings dialog becomes a toast instead of
        // escaping.
        runCatching { ShortcutSettingsComposeDialog(activity, shortcut).show() }
            .onFailure { WinToast.show(activity, R.string.shortcuts_list_error_opening_settings) }
    }

    override fun onAddToHomeScreen(shortcut: Shortcut) {
        // This is read before pinning, so the message can tell a re-pin of an existing home
        // shortcut from a new one.
        val existed = LibraryShortcutUtils.hasPinnedHomeShortcut(activity, shortcut)
        val message = when {
            // A failed pin is checked first, so it reports failure even when a pin already
            // existed.
            !LibraryShortcutUtils.pinHomeShortcut(activity, shortcut, shortcut.name) -> R.string.shortcuts_list_failed_add
            existed -> R.string.shortcuts_list_readded_existing
            else -> R.string.shortcuts_list_added
        }
        WinToast.show(activity, message)
    }

    /**
     * Removal runs only on confirm, after the popup closes. Success is judged by whether the
     * launcher file is gone afterwards, and the list is then reloaded.
     */
    override fun onRemoveShortcut(shortcut: Shortcut) = popup { close ->
        PopupDialog(
            title = stringResource(R.string.common_ui_remove),
            message = stringResource(R.string.shortcuts_list_confirm_remove, shortcut.name),
            confirmLabel = stringResource(R.string.common_ui_remove),
            confirmColor = DangerRed,
            onConfirm = {
                close()
                LibraryShortcutUtils.deleteShortcutArtifacts(activity, shortcut)
                WinToast.show(activity, if (shortcut.file.exists()) R.string.shortcuts_list_remove_failed else R.string.shortcuts_list_removed)
                refresh()
            },
            onDismiss = close,
        )
    }

    override fun onExportShortcut(shortcut: Shortcut) {
        // An exception from the exporter counts as a failure, the same as a null file.
        val file = runCatching { FrontendExporter.exportShortcut(activity, shortcut) }.getOrNull()
        if (file != null) {
            WinToast.show(activity, activity.getString(R.string.shortcuts_list_exported_to, file.path))
        } else {
            WinToast.show(activity, R.string.shortcuts_list_failed_export)
        }
    }

    /** Copies the launcher into a container the user picks, under a new uuid so the library keeps both. */
    override fun onCloneShortcut(shortcut: Shortcut) = popup { close ->
        PopupDialog(
            title = stringResource(R.string.shortcuts_list_select_a_container),
            onDismiss = close,
            content = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Every container except the launcher's own is listed. With only one
                    // container, the popup shows just its title.
                    for (container in ContainerManager(activity).containers.filter { it.id != shortcut.container.id }) {
                        WinNativeDialogButton(text = container.name, modifier = Modifier.fillMaxWidth(), onClick = {
                            close()
                            val cloned = runCatching {
                                // copyTo does not overwrite here. A file of the same name already
                                // in the target makes the clone fail and shows the failure toast.
                                val target = File(container.desktopDir.apply { mkdirs() }, shortcut.file.name)
                                shortcut.file.copyTo(target)
                                Shortcut(container, target).apply {
                                    // The new uuid also prefixes the copied artwork names:
                                    // cover.png becomes <uuid>_cover.png in the same folder.
                                    val uuid = UUID.randomUUID().toString()
                                    // The copy points at its new container and gets a uuid of its
                                    // own, so it is a separate entry.
                                    putExtra("container_id", container.id.toString())
                                    putExtra("uuid", uuid)
                                    // The copy gets its own artwork files: removing a launcher deletes its artwork.
                                    for (slot in LibraryShortcutArtwork.LibraryArtworkSlot.entries) {
                                        val art = File(getExtra(slot.extraKey))
                                        val copy = File(art.parentFile, "${uuid}_${art.name}")
                                        // Slots whose path is not an existing file keep their
                                        // extra unchanged.
                                        if (art.isFile) putExtra(slot.extraKey, art.copyTo(copy).path)
                                    }
                                    // All the changed extras are written to the copied file in one
                                    // save.
                                    saveData()
                                }
                            }.isSuccess
                            if (cloned) {
                                WinToast.show(activity, activity.getString(R.string.shortcuts_list_cloned, container.name))
                            } else {
                                WinToast.show(activity, R.string.shortcuts_list_clone_failed)
                            }
                            refresh()
                        })
                    }
                }
            },
        )
    }

    /** Play count and playtime from the stats the library sorts by, keyed by the game's library name. */
    override fun onShowProperties(shortcut: Shortcut) {
        // Reads the same preferences file and key scheme the library's playtime stats use.
        val prefs = activity.getSharedPreferences("playtime_stats", Context.MODE_PRIVATE)
        val key = LibraryShortcutUtils.playStatsKey(shortcut)
        // Playtime is stored in milliseconds. For example, 7,500,000 ms is 125 minutes, so 2 and 5
        // are passed to the string.
        val minutes = prefs.getLong("${key}_playtime", 0L) / 60_000
        val properties = AppCompatDialog(activity)
        // The last lambda clears both stats for this key. The values shown are read once, here.
        val content = WinNativeShortcutPropertiesContent(
            activity,
            prefs.getInt("${key}_play_count", 0).toString(),
            activity.getString(R.string.library_games_playtime, minutes / 60, minutes % 60),
            properties,
        ) { prefs.edit().remove("${key}_play_count").remove("${key}_playtime").apply() }
        // The dialog is created before its content, because the content needs it in order to close
        // it.
        properties.setContentView(ComposeView(activity).apply { setContent { WinNativeTheme { content() } } })
        properties.show()
    }
}
