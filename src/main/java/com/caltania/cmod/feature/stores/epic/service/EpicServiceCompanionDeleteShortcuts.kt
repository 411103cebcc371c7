/*
 * Deletes the library shortcuts tied to an Epic app id and logs the number removed under the
 * "Epic" tag.
 */
package com.caltania.cmod.feature.stores.epic.service

import android.content.Context

import com.caltania.cmod.feature.shortcuts.LibraryShortcutUtils

import timber.log.Timber

suspend fun deleteShortcuts(
    context: Context,
    appId: Int,
) {
    val deletedCount = LibraryShortcutUtils.deleteEpicShortcuts(context, appId)
    Timber.tag("Epic").d("Deleted $deletedCount Epic shortcuts for appId=$appId")
}
