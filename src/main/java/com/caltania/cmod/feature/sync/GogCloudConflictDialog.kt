/*
 * Builds and shows a dialog that cannot be cancelled and hosts Compose content where the user
 * chooses between the cloud and local callbacks, given both timestamp labels. The content gets
 * wrapped callbacks that dismiss the dialog before passing on the keep-backup flag. After show(),
 * pane navigation is bound to the dialog window through a registry shared with the content, and
 * the dismiss listener runs the restore function that binding returns. Last, the window width is
 * set to the screen width minus 16dp on each side, capped at 520dp.
 */
package com.caltania.cmod.feature.sync

import android.app.Activity
import android.app.Dialog
import android.util.TypedValue
import android.view.Window
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner
import com.caltania.cmod.shared.theme.WinNativeTheme
import com.caltania.cmod.shared.ui.nav.PaneNavRegistry
import com.caltania.cmod.shared.ui.nav.bindPaneNav

object GogCloudConflictDialog {
    @JvmStatic
    fun show(
        activity: Activity,
        timestamps: GogCloudConflictTimestamps,
        onUseCloud: (Boolean) -> Unit,
        onUseLocal: (Boolean) -> Unit,
    ) {
        val dialog =
            Dialog(
                activity,
                android.R.style.Theme_DeviceDefault_Dialog_NoActionBar,
            )
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // With cancelling off, back presses and outside touches do not close it, so the two
        // choices are the way out; the back handler passed to bindPaneNav below is also a no-op.
        dialog.setCancelable(false)

        dialog.window?.apply {
            setLayout(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
            )
            // The window background is cleared so only the panel drawn by the Compose content
            // shows.
            setBackgroundDrawableResource(android.R.color.transparent)
        }

        // The same registry instance goes to the content and to bindPaneNav, so both work on one
        // set of navigation entries.
        val navRegistry = PaneNavRegistry()
        val composeView =
            ComposeView(activity).apply {
                layoutParams =
                    android.view.ViewGroup.LayoutParams(
                        android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                        android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                    )
                // The composition is disposed when the view leaves the window, which happens when
                // the dialog is dismissed.
                setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindow)
                // A plain Dialog window supplies no view-tree lifecycle or saved-state owner,
                // which ComposeView needs, so the activity's owners are attached when it is a
                // ComponentActivity; otherwise none are set.
                val activityComponent = activity as? androidx.activity.ComponentActivity
                if (activityComponent != null) {
                    setViewTreeLifecycleOwner(activityComponent)
                    setViewTreeSavedStateRegistryOwner(activityComponent)
                }
                setContent {
                    WinNativeTheme(
                        colorScheme =
                            darkColorScheme(
                                primary = GogCloudConflictBlue,
                                surface = GogCloudConflictPanel,
                                background = GogCloudConflictWindow,
                                onBackground = GogCloudConflictText,
                                onSurface = GogCloudConflictText,
                            ),
                    ) {
                        // Keyed on the dialog and the callback, so the same lambda is kept across
                        // recompositions. The dialog is dismissed before the caller's callback
                        // runs.
                        val handleUseCloud =
                            remember(dialog, onUseCloud) {
                                { keepBackup: Boolean ->
                                    dialog.dismiss()
                                    onUseCloud(keepBackup)
                                }
                            }
                        val handleUseLocal =
                            remember(dialog, onUseLocal) {
                                { keepBackup: Boolean ->
                                    dialog.dismiss()
                                    onUseLocal(keepBackup)
                                }
                            }
                        GogCloudConflictDialogContent(
                            navRegistry = navRegistry,
                            timestamps = timestamps,
                            onUseCloud = handleUseCloud,
                            onUseLocal = handleUseLocal,
                        )
                    }
                }
            }

        dialog.setContentView(composeView)
        dialog.show()

        // Stays null when the dialog has no window, in which case dismissing restores nothing.
        val restoreRoot =
            dialog.window?.let {
                bindPaneNav(
                    window = it,
                    registry = navRegistry,
                    onBackRequested = {},
                )
            }
        // Both choice handlers dismiss the dialog, so this restore runs after either choice.
        dialog.setOnDismissListener { restoreRoot?.invoke() }

        // Apply responsive width after show().
        dialog.window?.let { window ->
            val dm = activity.resources.displayMetrics

            // Example: a 400dp-wide screen at density 2 is 800px wide, the padding is 32px and the
            // available width is 736px.
            val horizontalPadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16f, dm).toInt()
            val availableWidth = dm.widthPixels - horizontalPadding * 2

            val maxWidthPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 520f, dm).toInt()

            // Continuing the example, the 520dp cap is 1040px, so 736px is used. A 1000dp screen
            // gives 1936px, which is capped to 1040px.
            val desiredWidth = availableWidth.coerceAtMost(maxWidthPx)
            // This replaces the MATCH_PARENT width set before show(). The height still wraps the
            // content.
            window.setLayout(desiredWidth, android.view.ViewGroup.LayoutParams.WRAP_CONTENT)
        }
    }
}
