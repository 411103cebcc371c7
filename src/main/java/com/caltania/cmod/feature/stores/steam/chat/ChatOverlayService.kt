/*
 * Runs chat heads as a started service that adds Compose views straight to WindowManager as
 * overlay windows. The service is its own lifecycle and saved-state owner so those views can
 * compose. onCreate adds the bubble and starts two coroutines, one polling presence and one
 * watching unread counts to pick the bubble's face and dimming. A tap calls expand, which hides
 * the bubble and adds a focusable panel; collapse removes the panel and shows the bubble again.
 * Both windows read the Compose state fields, so writes from coroutines or clicks recompose them.
 */
package com.caltania.cmod.feature.stores.steam.chat

import android.annotation.SuppressLint
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.os.IBinder
import android.provider.Settings
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.savedstate.SavedStateRegistry
import androidx.savedstate.SavedStateRegistryController
import androidx.savedstate.SavedStateRegistryOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner
import coil.compose.AsyncImage
import com.caltania.cmod.R
import com.caltania.cmod.feature.stores.steam.Accent
import com.caltania.cmod.feature.stores.steam.SurfaceDark
import com.caltania.cmod.feature.stores.steam.TextPrimary
import com.caltania.cmod.feature.stores.steam.TextSecondary
import com.caltania.cmod.feature.stores.steam.data.SteamChatMessage
import com.caltania.cmod.feature.stores.steam.data.SteamFriendEntry
import com.caltania.cmod.feature.stores.steam.friends.MessageBubble
import com.caltania.cmod.feature.stores.steam.friends.sendMessage
import com.caltania.cmod.feature.stores.steam.service.SteamService
import com.caltania.cmod.feature.stores.steam.utils.PrefManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Chat heads: a bubble drawn over other apps with the friend who wrote last and the unread count;
 * a tap opens a panel with the friends list (unread first, then recent, playing, online, by name)
 * and a conversation. It polls Steam for presence and incoming messages while it runs.
 */
class ChatOverlayService : Service(), LifecycleOwner, SavedStateRegistryOwner {
    /**
     * A Service is not a LifecycleOwner or SavedStateRegistryOwner by itself. These two fields
     * back the overrides below, so ComposeView can find the owners it needs in the view tree.
     */
    private val lifecycleRegistry = LifecycleRegistry(this)
    private val savedState = SavedStateRegistryController.create(this)
    override val lifecycle: Lifecycle get() = lifecycleRegistry
    override val savedStateRegistry: SavedStateRegistry get() = savedState.savedStateRegistry

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private lateinit var windowManager: WindowManager
    internal var bubble: View? = null
        private set
    internal var panel: View? = null
        private set

    internal val density: Float get() = resources.displayMetrics.density
    internal val headFriendId = mutableLongStateOf(0L)
    internal val bubbleDimmed = mutableStateOf(false)
    /**
     * The conversation open in the panel, where 0 shows the friends list. It survives collapse, so
     * reopening the panel returns to the same conversation.
     */
    internal val conversationId = mutableLongStateOf(0L)
    /**
     * Maps a Steam ID to the epoch-millisecond time it was last opened or last gained unread
     * messages. RecentFriendsFirstComparator puts larger times first.
     */
    private val recent = mutableStateOf(emptyMap<Long, Long>())

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // Restore runs while the lifecycle is still INITIALIZED, because the saved-state library
        // rejects a restore once the owner has started. Passing null means there is no saved state
        // to restore.
        savedState.performRestore(null)
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
        // Going straight to RESUMED lets the overlay compositions run as they would on a visible
        // screen.
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
        windowManager = getSystemService(WINDOW_SERVICE) as WindowManager
        // Without the setting or the overlay permission no bubble is added, but both coroutines
        // below still run.
        if (PrefManager.chatHeadsEnabled && Settings.canDrawOverlays(this)) showBubble()
        // Syncs presence every 5 seconds on the IO dispatcher until scope is cancelled.
        // runCatching keeps one failed sync from ending the loop, and a missing SteamService just
        // skips that round.
        scope.launch(Dispatchers.IO) {
            while (true) {
                runCatching { SteamService.instance?.syncFriendsPresence() }
                delay(5_000L)
            }
        }
        scope.launch {
            var last = emptyMap<Long, Int>()
            // Collects from the SteamService present at creation; with none, this coroutine ends
            // at once. Example: last is {1:0, 2:3} and counts is {1:2, 2:3, 5:1}. Friends 1 and 5
            // rose, so 5, the later key in the map's order, becomes the head and is stamped in
            // recent.
            SteamService.instance?.unreadCounts?.collect { counts ->
                // The friend whose count rose last becomes the bubble's face.
                counts.filter { (id, n) -> n > (last[id] ?: 0) }.keys.lastOrNull()?.let { id ->
                    headFriendId.longValue = id
                    recent.value = recent.value + (id to System.currentTimeMillis())
                }
                // The bubble dims only when auto-hide is on and total unread is 0; the next
                // message raises the sum and undims it.
                bubbleDimmed.value = PrefManager.chatHeadsAutoHide && counts.values.sum() == 0
                // Saving the counts after the comparison makes each emission compare with the one
                // before. A count that falls, as when messages are read, never changes the head.
                last = counts
            }
        }
    }

    override fun onDestroy() {
        // Cancelling first stops both loops before the windows go away. collapse then removes the
        // panel and clears the active conversation, and the bubble is removed after it.
        scope.cancel()
        collapse()
        bubble?.let { windowManager.removeView(it) }
        bubble = null
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        super.onDestroy()
    }

    /**
     * The bubble is not focusable, so keys go to the app below it; the panel is focusable, so its
     * text field can take the keyboard. Top-start gravity makes x and y offsets from the top-left
     * corner, which the drag code relies on.
     */
    private fun overlayParams(w: Int, h: Int, focusable: Boolean) = WindowManager.LayoutParams(
        w, h, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
        if (focusable) 0 else WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
        PixelFormat.TRANSLUCENT,
    ).apply { gravity = Gravity.TOP or Gravity.START }

    /**
     * The owners must be set before the view is attached to a window, where ComposeView looks them
     * up and fails without them.
     */
    private fun composeView(content: @Composable () -> Unit) = ComposeView(this).apply {
        setViewTreeLifecycleOwner(this@ChatOverlayService)
        setViewTreeSavedStateRegistryOwner(this@ChatOverlayService)
        setContent(content)
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun showBubble() {
        val params = overlayParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, false)
        // BubbleContainer intercepts every touch, so this listener gets the whole gesture and the
        // Compose content inside never consumes it.
        val container = BubbleContainer(this)
        container.addView(composeView { DimmableBubble(this)() })
        var downX = 0f
        var downY = 0f
        var startX = 0
        var startY = 0
        // Drags move the bubble; a touch that hardly moved opens the panel.
        container.setOnTouchListener { v, ev ->
            when (ev.action) {
                // Raw screen coordinates are used because the window moves under the finger, which
                // would shift view-relative ones. The window position at touch-down is the base
                // for the drag.
                MotionEvent.ACTION_DOWN -> {
                    downX = ev.rawX; downY = ev.rawY; startX = params.x; startY = params.y
                }
                MotionEvent.ACTION_MOVE -> {
                    params.x = startX + (ev.rawX - downX).toInt()
                    params.y = startY + (ev.rawY - downY).toInt()
                    windowManager.updateViewLayout(v, params)
                }
                // A tap is an up event within 10 dp of the down point on both axes; at density
                // 2.75 that means under 27.5 pixels each way.
                MotionEvent.ACTION_UP -> if (Math.abs(ev.rawX - downX) < 10 * density && Math.abs(ev.rawY - downY) < 10 * density) expand()
            }
            true
        }
        windowManager.addView(container, params)
        bubble = container
    }

    /** Opens the panel in place of the bubble. */
    fun expand() {
        if (panel != null) return
        // The bubble is only hidden, so its window and drag position stay for when collapse shows
        // it again.
        bubble?.visibility = View.GONE
        val metrics = resources.displayMetrics
        // Width is 90% of the screen, capped at 420 dp. At 1080 px and density 2.75, 972 is under
        // the 1155 cap, so the width is 972. At 1600 px and density 2, 1440 exceeds 840, so the
        // width is 840.
        val w = (metrics.widthPixels * 0.9f).toInt().coerceAtMost((420 * density).toInt())
        val h = (metrics.heightPixels * 0.8f).toInt()
        val view = composeView {
            val svc = remember { SteamService.instance }
            val friends = svc?.friendsList?.collectAsState() ?: remember { mutableStateOf(emptyList()) }
            val unread = svc?.unreadCounts?.collectAsState() ?: remember { mutableStateOf(emptyMap()) }
            // Each comparator asks the one it wraps first and uses its own key only on a tie. The
            // innermost therefore decides first, giving the order unread, recent, playing, online,
            // then name.
            val ordered = friends.value.sortedWith(
                FriendsByNameComparator(
                    OnlineFriendsFirstComparator(
                        PlayingFriendsFirstComparator(
                            RecentFriendsFirstComparator(UnreadFriendsFirstComparator(unread), recent),
                        ),
                    ),
                ),
            )
            val convId = conversationId.longValue
            AnimatedVisibility(visible = true) {
                // current is null when no conversation is open or when its friend is missing from
                // the list.
                PanelCard(w, this@ChatOverlayService, h, convId, friends.value.find { it.steamId == convId }, ordered, friends, unread)(this)
            }
        }
        windowManager.addView(view, overlayParams(w, h, true).apply { gravity = Gravity.CENTER })
        panel = view
    }

    /** Closes the panel back to the bubble. */
    fun collapse() {
        // onDestroy calls this whether or not a panel is open; with none, nothing is removed.
        panel?.let { windowManager.removeView(it) }
        panel = null
        // Clears the active conversation by the current ID, 0 included, but keeps conversationId,
        // so expand reopens the same conversation.
        SteamService.instance?.clearActiveConversation(conversationId.longValue)
        bubble?.visibility = View.VISIBLE
    }

    fun openConversation(entry: SteamFriendEntry) {
        conversationId.longValue = entry.steamId
        // Stamping the time moves this friend ahead of others that also have no unread messages.
        recent.value = recent.value + (entry.steamId to System.currentTimeMillis())
    }

    /** The bubble: the head friend's avatar (or the chat icon) with the unread count. */
    @Composable
    internal fun BubbleContent(head: SteamFriendEntry?, unread: Int) {
        Box(Modifier.padding(4.dp)) {
            Box(Modifier.size(56.dp).clip(CircleShape).background(SurfaceDark), contentAlignment = Alignment.Center) {
                // Without an avatar the first character of the name is shown, or an ellipsis when
                // no head friend is found.
                if (head?.avatarUrl != null) {
                    AsyncImage(model = head.avatarUrl, contentDescription = head.name, modifier = Modifier.size(56.dp))
                } else {
                    Text(head?.name?.take(1) ?: "…", color = TextPrimary, fontSize = 22.sp)
                }
            }
            if (unread > 0) {
                Box(Modifier.align(Alignment.TopEnd).size(20.dp).clip(CircleShape).background(Color(0xFFE5484D)), contentAlignment = Alignment.Center) {
                    // The badge shows only for a positive total, and its text is capped at 99+.
                    Text(if (unread > 99) "99+" else unread.toString(), color = Color.White, fontSize = 10.sp)
                }
            }
        }
    }

    /** The friends in [ordered] order, each with its unread count; a tap opens the conversation. */
    @Composable
    internal fun ConversationListView(ordered: List<SteamFriendEntry>, unread: Map<Long, Int>, modifier: Modifier, onOpen: (SteamFriendEntry) -> Unit) {
        LazyColumn(modifier.padding(horizontal = 8.dp)) {
            items(ordered, key = { it.steamId }) { f ->
                Row(Modifier.fillMaxWidth().clickable { onOpen(f) }.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.size(8.dp).clip(CircleShape).background(if (f.isOnline) Accent else TextSecondary))
                    Spacer(Modifier.width(10.dp))
                    Column(Modifier.weight(1f)) {
                        Text(f.name.ifBlank { f.steamId.toString() }, color = TextPrimary, maxLines = 1)
                        if (f.isPlayingGame) Text(f.gameName, color = Accent, fontSize = 11.sp, maxLines = 1)
                    }
                    val n = unread[f.steamId] ?: 0
                    if (n > 0) Text(n.toString(), color = Color.White, fontSize = 11.sp, modifier = Modifier.clip(CircleShape).background(Accent).padding(horizontal = 6.dp))
                }
            }
        }
    }

    /** A conversation in the panel: its history and a field to send text. */
    @Composable
    internal fun ConversationView(entry: SteamFriendEntry, modifier: Modifier) {
        val messages = remember(entry.steamId) { mutableStateListOf<SteamChatMessage>() }
        val listState = rememberLazyListState()
        val input = remember { mutableStateOf("") }
        val sending = remember { mutableStateOf(false) }
        val composeScope = rememberCoroutineScope()
        LaunchedEffect(entry.steamId) {
            messages.addAll(SteamService.instance?.loadChatHistory(entry.steamId).orEmpty())
            // Item 0 is a spacer, so messages sit at indices 1 through size; with 3 messages,
            // index 3 is the last one.
            if (messages.isNotEmpty()) listState.scrollToItem(messages.size)
        }
        val send = { sendMessage(messages, composeScope, input, sending, listState, entry, this) }
        Column(modifier) {
            LazyColumn(Modifier.weight(1f).fillMaxWidth().padding(horizontal = 10.dp), state = listState) {
                item { Spacer(Modifier.size(4.dp)) }
                items(messages) { MessageBubble(it) }
                item { Spacer(Modifier.size(4.dp)) }
            }
            Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    value = input.value,
                    onValueChange = { input.value = it },
                    placeholder = { Text(stringResource(R.string.steam_chat_message_hint)) },
                    modifier = Modifier.weight(1f),
                    maxLines = 3,
                )
                IconButton(onClick = send, enabled = input.value.isNotBlank() && !sending.value) {
                    Icon(Icons.AutoMirrored.Filled.Send, contentDescription = stringResource(R.string.steam_chat_send), tint = Accent)
                }
            }
        }
    }

    companion object {
        fun start(ctx: Context) {
            ctx.startService(Intent(ctx, ChatOverlayService::class.java))
        }

        fun stop(ctx: Context) {
            ctx.stopService(Intent(ctx, ChatOverlayService::class.java))
        }
    }
}
