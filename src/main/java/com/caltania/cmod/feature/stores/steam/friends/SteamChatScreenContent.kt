/*
 * Renders a chat screen with one Steam friend in Compose. All of its state is owned by the caller
 * and passed in: the message list, the list scroll state, the loading, uploading and sending
 * flags, and the draft text. invoke() builds a single column: a header, a message area, an
 * optional upload bar and an input row. Because invoke() reads those states during composition,
 * any change made elsewhere redraws the screen. Picking an image only launches the supplied photo
 * picker, and the chosen Uri goes to the callback the launcher was created with. Every send route
 * (keyboard action, button tap and pane-navigation activation) calls sendMessage with the same
 * shared state.
 */
package com.caltania.cmod.feature.stores.steam.friends

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.caltania.cmod.R
import com.caltania.cmod.feature.stores.steam.SurfaceDark
import com.caltania.cmod.feature.stores.steam.TextPrimary
import com.caltania.cmod.feature.stores.steam.TextSecondary
import com.caltania.cmod.feature.stores.steam.Accent
import com.caltania.cmod.feature.stores.steam.CardBorder
import com.caltania.cmod.feature.stores.steam.BgDark
import com.caltania.cmod.feature.stores.steam.data.SteamChatMessage
import com.caltania.cmod.feature.stores.steam.data.SteamFriendEntry
import com.caltania.cmod.shared.ui.nav.paneNavItem
import kotlinx.coroutines.CoroutineScope

// ─── Chat screen ─────────────────────────────────────────────────────────────

internal class SteamChatScreenContent(
    private val onClose: () -> Unit,
    private val friend: SteamFriendEntry,
    private val messages: SnapshotStateList<SteamChatMessage>,
    private val listState: LazyListState,
    private val loading: MutableState<Boolean>,
    private val uploading: MutableState<Boolean>,
    private val pickImage: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    private val fieldFocus: FocusRequester,
    private val scope: CoroutineScope,
    private val context: Context,
    private val input: MutableState<String>,
    private val sending: MutableState<Boolean>,
) {
    /**
     * Declared as an operator so an instance is called like a composable, e.g. content(). The
     * message Box is the only weighted child of the column, so it absorbs the leftover height: the
     * header and input row keep their natural size, and the Box shrinks when the upload bar
     * appears.
     */
    @Composable
    operator fun invoke() {
        Column(modifier = Modifier.fillMaxSize()) {
            // Header
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 14.dp, end = 8.dp, top = 10.dp, bottom = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Avatar thumbnail
                Box(
                    modifier = Modifier.size(40.dp).clip(CircleShape).background(BgDark),
                    contentAlignment = Alignment.Center,
                ) {
                    // With no avatar URL the 40dp dark circle stays empty, so the header layout
                    // does not shift whether or not an image exists.
                    if (friend.avatarUrl != null) {
                        AsyncImage(
                            model = friend.avatarUrl,
                            contentDescription = null,
                            modifier = Modifier.size(40.dp).clip(CircleShape),
                            contentScale = ContentScale.Crop,
                        )
                    }
                }
                Spacer(Modifier.width(12.dp))
                // weight(1f) gives the name column whatever width is left after the avatar, the
                // 12dp spacer and the 36dp close button, which keeps the close button pinned to
                // the end of the row.
                Column(modifier = Modifier.weight(1f)) {
                    // ifBlank treats an empty or whitespace-only name as missing and shows the
                    // numeric steamId instead.
                    Text(
                        text = friend.name.ifBlank { friend.steamId.toString() },
                        style = MaterialTheme.typography.titleMedium,
                        color = TextPrimary,
                        fontWeight = FontWeight.Bold,
                    )
                    // The order of the branches matters. isPlayingGame is checked before isOnline,
                    // so a friend in a game shows gameName, or the generic in-game string when
                    // gameName is blank, rather than the online label.
                    val chatSubtitle = when {
                        friend.isPlayingGame -> friend.gameName.ifBlank { stringResource(R.string.steam_friends_in_game) }
                        friend.isOnline -> stringResource(R.string.stores_accounts_status_online)
                        else -> stringResource(R.string.stores_accounts_status_offline)
                    }
                    // The colour depends only on isOnline. A friend who is playing but has
                    // isOnline false gets the game text in TextSecondary.
                    Text(
                        text = chatSubtitle,
                        style = MaterialTheme.typography.labelSmall,
                        color = if (friend.isOnline) Accent else TextSecondary,
                    )
                }
                // onClose is wired to both the button tap and the paneNavItem activation. Row 0,
                // column 0 is the only header cell in that grid, and the input row's controls sit
                // in row 1.
                IconButton(
                    onClick = onClose,
                    modifier = Modifier.size(36.dp)
                        .paneNavItem(
                            cornerRadius = 18.dp,
                            onClick = onClose,
                            enabled = true,
                            row = 0,
                            column = 0,
                        ),
                ) {
                    Icon(
                        imageVector = Icons.Filled.Close,
                        contentDescription = stringResource(R.string.common_ui_close),
                        tint = TextSecondary,
                        modifier = Modifier.size(20.dp),
                    )
                }
            }
            HorizontalDivider(color = CardBorder, thickness = 0.5.dp)

            // Messages
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
            ) {
                // loading is checked first, so the spinner hides messages that are already in the
                // list. The empty-chat text appears only once loading is false and the list is
                // empty.
                when {
                    loading.value -> {
                        CircularProgressIndicator(
                            modifier = Modifier.size(28.dp).align(Alignment.Center),
                            color = Accent,
                        )
                    }
                    messages.isEmpty() -> {
                        Text(
                            text = stringResource(R.string.steam_chat_empty),
                            color = TextSecondary,
                            style = MaterialTheme.typography.bodyMedium,
                            modifier = Modifier.align(Alignment.Center),
                        )
                    }
                    else -> {
                        // listState comes from the caller, and sendMessage receives the same
                        // object, so the list position can be driven from outside this composable.
                        LazyColumn(
                            modifier = Modifier
                                .fillMaxSize()
                                .padding(horizontal = 12.dp),
                            state = listState,
                            verticalArrangement = Arrangement.spacedBy(6.dp),
                        ) {
                            // The spacers are list items of their own, so spacedBy(6dp) also
                            // applies to them. The first bubble therefore starts 4 + 6 = 10dp from
                            // the top, and the last one ends 10dp from the bottom.
                            item { Spacer(Modifier.size(4.dp)) }
                            // No key is supplied, so items are tracked by their index in messages.
                            items(messages) { message ->
                                MessageBubble(message = message)
                            }
                            item { Spacer(Modifier.size(4.dp)) }
                        }
                    }
                }
            }

            // Uploading indicator
            if (uploading.value) {
                // This row is composed only while uploading is true. Because the message Box above
                // is weighted, the Box gives up this row's height and the input row stays on
                // screen.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(SurfaceDark)
                        .padding(horizontal = 16.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    CircularProgressIndicator(modifier = Modifier.size(16.dp), color = Accent, strokeWidth = 2.dp)
                    Spacer(Modifier.width(10.dp))
                    Text(
                        text = stringResource(R.string.steam_chat_uploading_image),
                        style = MaterialTheme.typography.labelMedium,
                        color = TextSecondary,
                    )
                }
            }

            HorizontalDivider(color = CardBorder, thickness = 0.5.dp)

            // Input row
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 8.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Attach image button
                IconButton(
                    onClick = {
                        pickImage.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                    },
                    enabled = !uploading.value,
                    modifier = Modifier.size(42.dp)
                        .paneNavItem(
                            cornerRadius = 21.dp,
                            onClick = {
                                if (!uploading.value) {
                                    // The paneNavItem is registered with enabled = true, so this
                                    // handler repeats the uploading check that the IconButton
                                    // enforces through its own enabled flag. ImageOnly limits the
                                    // system picker to images.
                                    pickImage.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                                }
                            },
                            enabled = true,
                            row = 1,
                            column = 0,
                        ),
                ) {
                    // The icon drops to 40% alpha while uploading, matching the disabled state of
                    // the button around it.
                    Icon(
                        imageVector = ShareIcon,
                        contentDescription = stringResource(R.string.steam_chat_send_image),
                        tint = if (uploading.value) TextSecondary.copy(alpha = 0.4f) else TextSecondary,
                        modifier = Modifier.size(20.dp),
                    )
                }

                // The value is read from input and written back on each keystroke, so the draft
                // lives in caller-owned state that sendMessage also receives. maxLines = 4 lets
                // the field grow to four lines before it scrolls. The transparent indicator
                // colours leave only the rounded container visible. ImeAction.Send makes the
                // keyboard show a send key, whose onSend calls sendMessage.
                OutlinedTextField(
                    value = input.value,
                    onValueChange = { input.value = it },
                    placeholder = { Text(stringResource(R.string.steam_chat_message_hint)) },
                    modifier = Modifier
                        .weight(1f)
                        .focusRequester(fieldFocus)
                        .paneNavItem(
                            cornerRadius = 22.dp,
                            onClick = { runCatching { fieldFocus.requestFocus() } },
                            focusable = true,
                            row = 1,
                            column = 1,
                        ),
                    shape = RoundedCornerShape(22.dp),
                    maxLines = 4,
                    colors = TextFieldDefaults.colors(
                        focusedTextColor = TextPrimary,
                        unfocusedTextColor = TextPrimary,
                        focusedContainerColor = BgDark,
                        unfocusedContainerColor = BgDark,
                        cursorColor = Accent,
                        focusedIndicatorColor = Color.Transparent,
                        unfocusedIndicatorColor = Color.Transparent,
                    ),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                    keyboardActions = KeyboardActions(
                        onSend = {
                            sendMessage(
                                messages = messages,
                                scope = scope,
                                input = input,
                                sending = sending,
                                listState = listState,
                                friend = friend,
                                context = context,
                            )
                        },
                    ),
                )
                Spacer(Modifier.width(6.dp))
                // canSend is recomputed on every recomposition from input and sending. For
                // example, input "   " is blank, so canSend is false: the button is disabled and
                // the icon is dimmed. canSend is also false for the whole time sending is true.
                val canSend = input.value.isNotBlank() && !sending.value
                // The button tap, the paneNavItem activation and the keyboard's onSend all pass
                // identical arguments to sendMessage, so the three routes act on the same state.
                IconButton(
                    onClick = {
                        sendMessage(
                            messages = messages,
                            scope = scope,
                            input = input,
                            sending = sending,
                            listState = listState,
                            friend = friend,
                            context = context,
                        )
                    },
                    enabled = canSend,
                    modifier = Modifier.size(42.dp)
                        .paneNavItem(
                            cornerRadius = 21.dp,
                            onClick = {
                                sendMessage(
                                    messages = messages,
                                    scope = scope,
                                    input = input,
                                    sending = sending,
                                    listState = listState,
                                    friend = friend,
                                    context = context,
                                )
                            },
                            enabled = true,
                            row = 1,
                            column = 2,
                        ),
                ) {
                    // While sending is true, a spinner replaces the send icon inside the same 42dp
                    // button, so the input row does not change size.
                    if (sending.value) {
                        CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp, color = Accent)
                    } else {
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.Send,
                            contentDescription = stringResource(R.string.steam_chat_send),
                            tint = if (canSend) Accent else TextSecondary.copy(alpha = 0.4f),
                        )
                    }
                }
            }
        }
    }
}
