/*
 * Shows a non-cancelable dialog in which the user settles a Steam Cloud save conflict by picking
 * the cloud or the local copy, with Compose content hosted in a plain platform Dialog. show sets
 * up the window, attaches a ComposeView (with the activity's lifecycle owners when it has them),
 * shows the dialog, binds pane navigation to its window and then fixes the window width. Each
 * choice dismisses the dialog first and then passes the content's Boolean to the caller's
 * callback. Dismissal also unregisters pane navigation. The keep-replaced-backup preference is
 * read during composition and written back whenever the content reports a change.
 */
package com.caltania.cmod.feature.steamcloudsync

import android.app.Activity
import android.app.Dialog
import android.util.TypedValue
import android.view.ViewGroup
import android.view.Window
import androidx.activity.ComponentActivity
import androidx.compose.material3.darkColorScheme
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner
import com.caltania.cmod.feature.sync.google.GameSaveBackupManager
import com.caltania.cmod.shared.theme.WinNativeTheme
import com.caltania.cmod.shared.ui.nav.PaneNavRegistry
import com.caltania.cmod.shared.ui.nav.bindPaneNav

object SteamCloudConflictDialog {
    @JvmStatic
    fun show(
        activity: Activity,
        timestamps: SteamCloudConflictTimestamps,
        onUseCloud: (Boolean) -> Unit,
        onUseLocal: (Boolean) -> Unit,
    ) {
        val dialog =
            Dialog(
                activity,
                android.R.style.Theme_DeviceDefault_Dialog_NoActionBar,
            )
        // This has to run before setContentView below, because Android rejects feature requests
        // once content has been added.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // Back presses and outside touches are ignored, so in this code the dialog closes only
        // through one of the two choice callbacks.
        dialog.setCancelable(false)
        dialog.window?.let { window ->
            window.setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            )
            // The transparent background leaves the Compose content to draw the visible panel.
            window.setBackgroundDrawableResource(android.R.color.transparent)
        }

        // One registry is created per dialog and shared by the Compose content and bindPaneNav on
        // the dialog window.
        val paneNav = PaneNavRegistry()

        val composeView = ComposeView(activity)
        composeView.layoutParams =
            ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            )
        // The composition is disposed when the view leaves the window on dismissal, so it does not
        // outlive the dialog.
        composeView.setViewCompositionStrategy(
            ViewCompositionStrategy.DisposeOnDetachedFromWindow,
        )
        // The dialog window's view tree does not pick up the activity's owners, so they are set by
        // hand. For other Activity types no owners are set.
        if (activity is ComponentActivity) {
            composeView.setViewTreeLifecycleOwner(activity)
            composeView.setViewTreeSavedStateRegistryOwner(activity)
        }
        composeView.setContent {
            WinNativeTheme(
                colorScheme =
                    darkColorScheme(
                        primary = steamCloudConflictBlue,
                        background = steamCloudConflictWindow,
                        onBackground = steamCloudConflictText,
                        surface = steamCloudConflictPanel,
                        onSurface = steamCloudConflictText,
                    ),
            ) {
                // The stored preference is only the starting value of the content's toggle.
                // Changes come back through onKeepBackupChanged.
                val backupEnabled = GameSaveBackupManager.isKeepReplacedBackupEnabled(activity)
                SteamCloudConflictDialogContent(
                    paneNav = paneNav,
                    timestamps = timestamps,
                    initialKeepReplacedBackup = backupEnabled,
                    onKeepBackupChanged = {
                        GameSaveBackupManager.setKeepReplacedBackupEnabled(activity, it)
                    },
                    onUseCloud = {
                        dialog.dismiss()
                        onUseCloud(it)
                    },
                    onUseLocal = {
                        dialog.dismiss()
                        onUseLocal(it)
                    },
                )
            }
        }

        dialog.setContentView(composeView)
        dialog.show()
        // The binding is made after show. Its unregister function is null when there is no window,
        // which is why the dismiss listener uses a safe call.
        val unregisterPaneNav =
            dialog.window?.let {
                bindPaneNav(it, paneNav, {})
            }
        dialog.setOnDismissListener { unregisterPaneNav?.invoke() }

        // Fit the dialog to the screen width minus margins, capped at a maximum width.
        dialog.window?.let { window ->
            val metrics = activity.resources.displayMetrics
            val horizontalMarginPx =
                TypedValue
                    .applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        16f,
                        metrics,
                    ).toInt()
            val maxWidthPx =
                TypedValue
                    .applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        520f,
                        metrics,
                    ).toInt()
            // Example: a 1080 px screen at density 2.75 gives a 44 px margin and a 1430 px cap, so
            // the width is 992. A 2560 px screen at density 2 wants 2496 but is capped at 1040.
            val desiredWidth = metrics.widthPixels - horizontalMarginPx * 2
            // This replaces the earlier MATCH_PARENT width, while the height still wraps the
            // content.
            window.setLayout(
                desiredWidth.coerceAtMost(maxWidthPx),
                ViewGroup.LayoutParams.WRAP_CONTENT,
            )
        }
    }
}
