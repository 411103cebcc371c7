package com.caltania.cmod.feature.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.caltania.cmod.R
import com.caltania.cmod.app.shell.UnifiedActivity
import com.caltania.cmod.feature.stores.epic.service.EpicAuthManager
import com.caltania.cmod.feature.stores.epic.service.EpicService
import com.caltania.cmod.feature.stores.gog.service.GOGAuthManager
import com.caltania.cmod.feature.stores.steam.DangerRed
import com.caltania.cmod.feature.stores.steam.service.SteamService
import com.caltania.cmod.shared.ui.dialog.PopupDialog
import com.caltania.cmod.shared.ui.focus.rememberSettingsContentNav
import com.caltania.cmod.shared.ui.nav.LocalPaneNav
import kotlinx.coroutines.launch

/** The Stores settings page: whether each store's account is signed in, and signing out of it. */
class StoresFragment : Fragment() {
    /** Signed-in state of Steam, GOG and Epic, in that order. */
    val signedIn = mutableStateOf(listOf(false, false, false))

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        refresh()
        return ComposeView(requireContext()).apply { setContent { StoresScreen() } }
    }

    fun refresh() {
        val context = requireContext()
        signedIn.value = listOf(
            SteamService.hasStoredCredentials(context),
            GOGAuthManager.hasStoredCredentials(context),
            EpicService.hasStoredCredentials(context),
        )
    }

    /** Signs out of the store at [index] (0 Steam, 1 GOG, 2 Epic). */
    fun signOut(index: Int) {
        val context = requireContext()
        when (index) {
            0 -> {
                lifecycleScope.launch {
                    SteamService.logOut()
                    refresh()
                }
                return
            }
            1 -> GOGAuthManager.logout(context)
            2 -> EpicAuthManager.logout(context)
        }
        refresh()
    }

    @Composable
    private fun StoresScreen() {
        val pendingSignOut = remember { mutableStateOf<Int?>(null) }
        val navBridge = (requireActivity() as? UnifiedActivity)?.settingsNavBridge
        CompositionLocalProvider(LocalPaneNav provides rememberSettingsContentNav(navBridge)) {
            Column(
                modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Header(stringResource(R.string.stores_accounts_connected_stores))
                listOf(
                    R.string.preloader_platform_steam,
                    R.string.preloader_platform_gog,
                    R.string.preloader_platform_epic,
                )
                    .forEachIndexed { index, name ->
                        val on = signedIn.value[index]
                        PageRow(
                            stringResource(name),
                            stringResource(
                                if (on) R.string.common_ui_signed_in else R.string.stores_accounts_not_signed_in,
                            ),
                        ) {
                            if (on) {
                                PageAction(stringResource(R.string.common_ui_sign_out), DangerRed) {
                                    pendingSignOut.value = index
                                }
                            }
                        }
                    }
            }
        }
        pendingSignOut.value?.let { index ->
            PopupDialog(
                title = stringResource(R.string.stores_accounts_sign_out_confirm),
                message = stringResource(R.string.stores_accounts_sign_out_message),
                confirmLabel = stringResource(R.string.common_ui_sign_out),
                confirmColor = DangerRed,
                onConfirm = {
                    pendingSignOut.value = null
                    signOut(index)
                },
                onDismiss = { pendingSignOut.value = null },
            )
        }
    }
}
