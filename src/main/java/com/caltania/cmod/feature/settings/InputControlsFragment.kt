package com.caltania.cmod.feature.settings

import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import com.caltania.cmod.R
import com.caltania.cmod.feature.stores.steam.Accent
import com.caltania.cmod.feature.stores.steam.TextPrimary
import com.caltania.cmod.runtime.input.controls.ControlsProfile
import com.caltania.cmod.shared.ui.toast.WinToast

/**
 * The Input controls settings page: the saved controls profiles, the one selected (first the
 * "selectedProfileId" argument), import and export.
 */
class InputControlsFragment : Fragment() {
    val profiles = mutableStateOf<List<ControlsProfile>>(emptyList())
    val selectedProfileId = mutableStateOf(0)

    val preferences: SharedPreferences get() = PreferenceManager.getDefaultSharedPreferences(requireContext())

    private val pickProfile = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) importProfile(uri)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        selectedProfileId.value = arguments?.getInt("selectedProfileId") ?: 0
        publishUiState()
        return ComposeView(requireContext()).apply { setContent { InputControlsPage() } }
    }

    /** Re-reads the saved profiles. */
    fun publishUiState() {
        profiles.value = ControlsProfile.loadProfiles(requireContext())
    }

    fun promptImportProfile() {
        pickProfile.launch(arrayOf("*/*"))
    }

    fun importProfile(uri: Uri) {
        val context = requireContext()
        val profile = runCatching { context.contentResolver.openInputStream(uri)!!.use { ControlsProfile.import(context, it) } }.getOrNull()
        if (profile == null) {
            WinToast.show(context, R.string.input_controls_editor_unable_to_import)
            return
        }
        selectedProfileId.value = profile.id
        publishUiState()
    }

    /** Writes the selected profile into the app's export folder and says where. */
    fun exportProfile() {
        val profile = profiles.value.firstOrNull { it.id == selectedProfileId.value } ?: return
        val file = profile.export(requireContext().getExternalFilesDir(null) ?: requireContext().filesDir)
        WinToast.show(requireContext(), getString(R.string.input_controls_editor_profile_exported_to, file.path))
    }

    @Composable
    private fun InputControlsPage() {
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            PageAction(stringResource(R.string.input_controls_editor_import_profile), Accent, ::promptImportProfile)
            PageAction(stringResource(R.string.input_controls_editor_export_profile), Accent, ::exportProfile)
            profiles.value.forEach { profile ->
                val selected = profile.id == selectedProfileId.value
                PageRow(profile.name, "") {
                    if (!selected) PageAction(stringResource(R.string.common_ui_select), TextPrimary) { selectedProfileId.value = profile.id }
                }
            }
        }
    }
}
