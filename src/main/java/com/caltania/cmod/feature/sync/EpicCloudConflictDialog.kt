/*
 * Shows a modal Compose dialog that asks whether to use the local or the cloud copy of Epic data.
 * show builds a non-cancelable Dialog and hosts a ComposeView themed with the conflict colors. It
 * passes each choice to the caller only after dismissing the dialog. After showing, it binds a
 * pane nav registry to the dialog window and undoes that binding on dismiss. It also sizes the
 * window to the screen width minus margins, capped at 520dp.
 */
package com.caltania.cmod.feature.sync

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
import com.caltania.cmod.shared.theme.WinNativeTheme
import com.caltania.cmod.shared.ui.nav.PaneNavRegistry
import com.caltania.cmod.shared.ui.nav.bindPaneNav

object EpicCloudConflictDialog {
    @JvmStatic
    fun show(
        activity: Activity,
        timestamps: EpicCloudConflictTimestamps,
        onUseCloud: (Boolean) -> Unit,
        onUseLocal: (Boolean) -> Unit,
    ) {
        val dialog = Dialog(activity, android.R.style.Theme_DeviceDefault_Dialog_NoActionBar)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // With cancel turned off, back and outside taps do not close the dialog, so the two choice
        // callbacks are the ways it is dismissed.
        dialog.setCancelable(false)
        dialog.window?.apply {
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            setBackgroundDrawableResource(android.R.color.transparent)
        }

        // Pane-scoped nav registry, bound to the dialog's Window once it is shown.
        val navRegistry = PaneNavRegistry()
        val composeView = ComposeView(activity).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            )
            // The composition is disposed when the view detaches, which happens when the dialog
            // window is torn down.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindow)
            // The dialog window has its own view tree, so the lifecycle and saved-state owners are
            // set on the ComposeView directly; other activity types get neither.
            if (activity is ComponentActivity) {
                setViewTreeLifecycleOwner(activity)
                setViewTreeSavedStateRegistryOwner(activity)
            }
            setContent {
                WinNativeTheme(
                    colorScheme =
                        darkColorScheme(
                            primary = EpicCloudConflictBlue,
                            background = EpicCloudConflictWindow,
                            onBackground = EpicCloudConflictText,
                            surface = EpicCloudConflictPanel,
                            onSurface = EpicCloudConflictText,
                        ),
                ) {
                    // Each wrapper dismisses first, which runs the nav restore, and then hands the
                    // Boolean from the content to the caller.
                    EpicCloudConflictDialogContent(
                        navRegistry = navRegistry,
                        timestamps = timestamps,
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
        }
        dialog.setContentView(composeView)
        dialog.show()
        val restoreNav = dialog.window?.let { it.bindPaneNav(navRegistry, {}) }
        // The listener calls the restore function returned by bindPaneNav; if the window was null,
        // nothing is invoked.
        dialog.setOnDismissListener { restoreNav?.invoke() }
        // For example, on a 1080px-wide screen at 2.625 density, px16 is 42 and px520 is 1365, so
        // available is 996 and the width is 996. At 2560px and density 2, available is 2496, so
        // the width is capped at 1040.
        dialog.window?.let { w ->
            val dm = activity.resources.displayMetrics
            val px16 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16f, dm).toInt()
            val px520 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 520f, dm).toInt()
            val available = dm.widthPixels - 2 * px16
            val target = if (available > px520) px520 else available
            w.setLayout(target, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
    }
}
