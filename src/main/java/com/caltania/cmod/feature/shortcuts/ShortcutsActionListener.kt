package com.caltania.cmod.feature.shortcuts

import com.caltania.cmod.runtime.container.Shortcut

/** What the shortcuts list asks its host to do with a launcher: a tap runs it, its menu the rest. */
interface ShortcutsActionListener {
    fun onRunShortcut(shortcut: Shortcut)
    fun onEditShortcut(shortcut: Shortcut)
    fun onAddToHomeScreen(shortcut: Shortcut)
    fun onRemoveShortcut(shortcut: Shortcut)
    fun onExportShortcut(shortcut: Shortcut)
    fun onCloneShortcut(shortcut: Shortcut)
    fun onShowProperties(shortcut: Shortcut)
}
