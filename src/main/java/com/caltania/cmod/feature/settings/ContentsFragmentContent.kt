/*
 * Renders the components settings screen from the hosting fragment's state and routes each user
 * action back to a fragment method. Handlers that change fragment fields, such as dismissing a
 * conflict or toggling auto-create, call publishState afterwards so the screen picks up the new
 * values.
 */
package com.caltania.cmod.feature.settings

import androidx.compose.runtime.Composable
import androidx.preference.PreferenceManager

import com.caltania.cmod.app.shell.UnifiedActivity

/** Bridge content renderer that reads state from the hosting fragment. */
internal class ContentsFragmentContent(private val fragment: ContentsFragment) {
    @Composable
    operator fun invoke() {
        // Stays null when the activity is not a UnifiedActivity, and the screen then receives a
        // null bridge.
        val bridge =
            (fragment.requireActivity() as? UnifiedActivity)?.settingsNavBridge
        // Remote install and removal look up the item's key in profilesByKey and do nothing when
        // no profile matches.
        ComponentsScreen(
            bridge = bridge,
            state = fragment.componentsState,
            onContentTypeSelected = { fragment.selectContentType(it) },
            onInstallFromFile = { fragment.promptInstallFromFile() },
            onInstallRemote = { item ->
                fragment.profilesByKey[item.key]?.let { fragment.downloadRemoteContent(it) }
            },
            onRemoveComponent = { item ->
                fragment.profilesByKey[item.key]?.let { fragment.onRemoveRequested(it) }
            },
            onDismissConflict = {
                fragment.conflictingContentPath = null
                fragment.publishState()
            },
            onChangeAutoCreate = { enabled ->
                fragment.autoCreateContainer = enabled
                PreferenceManager.getDefaultSharedPreferences(fragment.requireContext())
                    .edit()
                    .putBoolean("components_auto_create_container", enabled)
                    .apply()
                fragment.publishState()
            },
            onRefresh = { fragment.refreshRemoteProfiles() },
        )
    }
}
