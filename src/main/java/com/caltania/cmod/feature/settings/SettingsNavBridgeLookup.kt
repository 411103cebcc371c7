package com.caltania.cmod.feature.settings

import com.caltania.cmod.app.shell.UnifiedActivity

/**
 * The bridge the settings pages read from their activity. Until UnifiedActivity holds its own
 * settingsNavBridge (issue 18 joins SettingsHost into it; its member then takes the place of this
 * one, and this file goes), the pages get no bridge and run without controller focus, as they do
 * in any other activity.
 */
val UnifiedActivity.settingsNavBridge: SettingsNavBridge? get() = null
