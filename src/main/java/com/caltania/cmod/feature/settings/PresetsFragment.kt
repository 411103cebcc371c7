package com.caltania.cmod.feature.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import com.caltania.cmod.R
import com.caltania.cmod.feature.stores.steam.Accent
import com.caltania.cmod.feature.stores.steam.DangerRed
import com.caltania.cmod.feature.stores.steam.TextPrimary
import com.caltania.cmod.shared.ui.dialog.PopupDialog
import org.json.JSONArray

/** The Presets settings page: the user's container presets, made, renamed, duplicated and removed. */
class PresetsFragment : Fragment() {
    private val presets = mutableStateOf<List<String>>(emptyList())

    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(requireContext())

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        presets.value = loadPresets()
        return ComposeView(requireContext()).apply { setContent { PresetsScreen() } }
    }

    fun loadPresets(): List<String> {
        val array = JSONArray(prefs.getString(PREF_PRESETS, "[]"))
        return (0 until array.length()).map { array.getString(it) }
    }

    private fun savePresets(list: List<String>) {
        presets.value = list
        prefs.edit().putString(PREF_PRESETS, JSONArray(list).toString()).apply()
    }

    /** [name], or with a number after it when a preset already has that name. */
    private fun uniqueName(name: String): String =
        if (name !in presets.value) name else generateSequence(2) { it + 1 }.map { "$name ($it)" }.first { it !in presets.value }

    @Composable
    private fun PresetsScreen() {
        // The prompt: its text, and the index renamed (-1 for a new preset); null while closed.
        val prompting = remember { mutableStateOf<Int?>(null) }
        val text = remember { mutableStateOf("") }
        val pendingDuplicate = remember { mutableStateOf<Int?>(null) }
        val pendingRemoval = remember { mutableStateOf<Int?>(null) }
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Header(stringResource(R.string.container_presets_custom))
            PageAction(stringResource(R.string.container_presets_new), Accent) {
                text.value = ""
                prompting.value = -1
            }
            presets.value.forEachIndexed { index, name ->
                PageRow(name, stringResource(R.string.container_presets_no_description)) {
                    PageAction(stringResource(R.string.container_presets_rename), TextPrimary) {
                        text.value = name
                        prompting.value = index
                    }
                    PageAction(stringResource(R.string.common_ui_duplicate), TextPrimary) { pendingDuplicate.value = index }
                    PageAction(stringResource(R.string.common_ui_remove), DangerRed) { pendingRemoval.value = index }
                }
            }
        }
        prompting.value?.let { index ->
            NamePrompt(
                title = stringResource(if (index < 0) R.string.container_presets_new else R.string.container_presets_rename),
                text = text,
                onDismiss = { prompting.value = null },
                onConfirm = {
                    val name = text.value.trim()
                    if (name.isNotEmpty()) {
                        savePresets(
                            if (index < 0) presets.value + uniqueName(name)
                            else presets.value.mapIndexed { i, old -> if (i == index && old != name) uniqueName(name) else old },
                        )
                        prompting.value = null
                    }
                },
            )
        }
        pendingDuplicate.value?.let { index ->
            PopupDialog(
                title = presets.value[index],
                message = stringResource(R.string.container_presets_confirm_duplicate),
                confirmLabel = stringResource(R.string.common_ui_duplicate),
                onConfirm = {
                    savePresets(presets.value + uniqueName(presets.value[index]))
                    pendingDuplicate.value = null
                },
                onDismiss = { pendingDuplicate.value = null },
            )
        }
        pendingRemoval.value?.let { index ->
            PopupDialog(
                title = presets.value[index],
                message = stringResource(R.string.container_presets_confirm_remove),
                confirmLabel = stringResource(R.string.common_ui_remove),
                confirmContentColor = DangerRed,
                onConfirm = {
                    savePresets(presets.value.filterIndexed { i, _ -> i != index })
                    pendingRemoval.value = null
                },
                onDismiss = { pendingRemoval.value = null },
            )
        }
    }

    companion object {
        const val PREF_PRESETS = "container_presets"
    }
}

/** Asks for a name in [text]: Confirm runs [onConfirm], Back or Cancel [onDismiss]. */
@Composable
internal fun NamePrompt(title: String, text: MutableState<String>, onDismiss: () -> Unit, onConfirm: () -> Unit) {
    val focusManager = LocalFocusManager.current
    val confirm = stringResource(R.string.common_ui_confirm)
    val content = remember(title, text, focusManager, onDismiss, onConfirm) {
        PromptDialogBoxContent(title, text, focusManager, onDismiss, confirm, onConfirm)
    }
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        BoxWithConstraints(Modifier.fillMaxSize().padding(16.dp), contentAlignment = Alignment.Center) {
            with(content) { invoke() }
        }
    }
}
