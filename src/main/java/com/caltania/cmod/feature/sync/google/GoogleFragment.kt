package com.caltania.cmod.feature.sync.google

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.fragment.app.Fragment
import com.caltania.cmod.app.shell.UnifiedActivity
import com.caltania.cmod.feature.settings.settingsNavBridge
import com.caltania.cmod.shared.theme.WinNativeTheme

class GoogleFragment : Fragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        val context = requireContext()
        return ComposeView(context).apply {
            // Disposes the composition with the fragment's view lifecycle, so it does not outlive
            // the view while the fragment sits on the back stack.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {
                WinNativeTheme {
                    // The safe cast gives a null bridge when the host is not a UnifiedActivity.
                    GoogleScreen((requireActivity() as? UnifiedActivity)?.settingsNavBridge)
                }
            }
        }
    }

    /**
     * Forwards the saved-games permission result to [CloudSyncManager].
     * Does nothing when the fragment is not attached to an activity.
     */
    fun onSavedGamesPermissionResult(
        resultCode: Int,
        data: Intent?,
    ) {
        val activity = activity ?: return
        // The result code and intent are not forwarded; only the activity is passed.
        CloudSyncManager.onSavedGamesPermissionResult(activity)
    }
}
