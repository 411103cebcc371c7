/*
 * Uploads an image picked for a friend's chat, as a suspend call run from a coroutine. It reads
 * the bytes on the IO dispatcher, picks a file extension from the MIME type and passes both to the
 * Steam service. If no URL comes back, it appends a local failure message and scrolls to it. The
 * early exit and the normal end both reset the uploading flag.
 */
package com.caltania.cmod.feature.stores.steam.friends

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.caltania.cmod.R
import com.caltania.cmod.feature.stores.steam.data.SteamChatMessage
import com.caltania.cmod.feature.stores.steam.data.SteamFriendEntry
import com.caltania.cmod.feature.stores.steam.service.SteamService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class SteamChatPickImageUpload(private val context: Context, private val uri: Uri, private val friend: SteamFriendEntry, private val messages: SnapshotStateList<SteamChatMessage>, private val listState: LazyListState, private val uploading: MutableState<Boolean>) {
    suspend operator fun invoke() {
        // A read error or a null stream becomes null here, which is then handled the same way as
        // an empty file.
        val bytes = withContext(Dispatchers.IO) { runCatching { context.contentResolver.openInputStream(uri)?.use { it.readBytes() } }.getOrNull() }
        if (bytes == null || bytes.isEmpty()) {
            uploading.value = false
            return
        }
        val mime = context.contentResolver.getType(uri) ?: "image/png"
        // For example, image/jpg becomes jpeg, and an unmatched type such as image/bmp falls back
        // to png.
        val ext = if (mime.contains("jpeg") || mime.contains("jpg")) "jpeg" else if (mime.contains("gif")) "gif" else if (mime.contains("webp")) "webp" else "png"
        val url = SteamService.instance?.sendChatImage(friend.steamId, bytes, "image.$ext")
        if (url == null || url.isBlank()) {
            messages.add(SteamChatMessage(true, context.getString(R.string.steam_chat_image_failed), 0))
            // The list's leading spacer puts message i at index i + 1, so the added one is at messages.size.
            listState.animateScrollToItem(messages.size)
        }
        uploading.value = false
    }
}
