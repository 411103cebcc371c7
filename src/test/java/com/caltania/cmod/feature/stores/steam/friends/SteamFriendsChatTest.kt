/*
 * Exercises the Steam social features on a signed-in SteamService: the friends drawer, persona
 * state changes, chat with history, images and unread counts, the chat-heads overlay, chat
 * settings, achievements and Workshop items. setUp writes an account folder with one owned game
 * (app 10), three friends in different states and a chat log with Bob. Each test calls signIn,
 * which logs in, waits for the game's product info and refreshes friends. The test then renders a
 * composable in a bare activity or calls the service directly. Tests write inbox, stats and
 * workshop files into the account folder and read back chat logs and persona_state to see what the
 * service did.
 */
package com.caltania.cmod.feature.stores.steam.friends

import android.net.Uri
import android.os.Looper
import android.view.View
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.caltania.cmod.app.PluviaApp
import com.caltania.cmod.app.db.PluviaDatabase
import com.caltania.cmod.app.shell.UnifiedActivity
import com.caltania.cmod.app.shell.WorkshopDialog
import com.caltania.cmod.runtime.container.ContainerManager
import com.caltania.cmod.feature.stores.steam.achievements.SteamAchievementsScreen
import com.caltania.cmod.feature.stores.steam.chat.ChatOverlayService
import com.caltania.cmod.feature.stores.steam.data.SteamChatMessage
import com.caltania.cmod.feature.stores.steam.data.SteamFriendEntry
import com.caltania.cmod.feature.stores.steam.enums.EPersonaState
import com.caltania.cmod.feature.stores.steam.events.SteamEvent
import com.caltania.cmod.feature.stores.steam.service.SteamService
import com.caltania.cmod.feature.stores.steam.utils.PrefManager
import com.caltania.cmod.feature.stores.steam.workshop.WorkshopModsGenerator
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class SteamFriendsChatTest {
    /**
     * createEmptyComposeRule launches no activity; each test builds its own host with activity()
     * or a UnifiedActivity and sets content on it.
     */
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val tmp = TemporaryFolder()

    private val app = ApplicationProvider.getApplicationContext<PluviaApp>()
    private lateinit var account: File
    private lateinit var controller: ServiceController<SteamService>
    /**
     * Fixed SteamID64 values keep friends.json, the chat files and the assertions pointing at the
     * same users.
     */
    private val self = 76561197960287930L
    private val alice = 76561197960000001L
    private val bob = 76561197960000002L
    private val carol = 76561197960000003L

    /** An account owning game 10, with Alice playing it, Bob online, Carol offline, and a chat with Bob. */
    @Before
    fun setUp() {
        runBlocking(Dispatchers.IO) { PluviaDatabase.getInstance().clearAllTables() }
        PrefManager.refreshToken = ""
        // Each test starts with chat on and an Online persona; tearDown puts chatServiceEnabled
        // back to true after tests that switch it off.
        PrefManager.chatServiceEnabled = true
        PrefManager.personaState = EPersonaState.Online.code()
        account = tmp.newFolder("account")
        File(account, "account.json").writeText(
            JSONObject().put("accountName", "gabe").put("password", "pw").put("steamId64", self).put("personaName", "Gabe").toString(),
        )
        // The license makes app 10 owned, and signIn waits until its product info from
        // apps/10.json is stored.
        File(account, "licenses.json").writeText("""[{"packageid":100,"access_token":0,"appids":[10]}]""")
        File(account, "apps").mkdirs()
        File(account, "apps/10.json").writeText("""{"appid":10,"name":"Game","type":"game","installdir":"Game","depots":{}}""")
        // Alice and Bob have state 1 and Carol 0, and Alice also carries gameAppId 10; the drawer
        // test expects two online, one in game and one offline from exactly this data.
        File(account, "friends.json").writeText(
            JSONArray()
                .put(JSONObject().put("steamId", alice).put("personaName", "Alice").put("personaState", 1).put("gameAppId", 10))
                .put(JSONObject().put("steamId", bob).put("personaName", "Bob").put("personaState", 1))
                .put(JSONObject().put("steamId", carol).put("personaName", "Carol").put("personaState", 0))
                .toString(),
        )
        File(account, "chat").mkdirs()
        // One JSON object per line; this message from Bob is what the chat dialog test expects as
        // existing history.
        File(account, "chat/$bob.jsonl").writeText(JSONObject().put("from", bob).put("to", self).put("text", "hi there").put("time", 1).toString() + "\n")
        app.getSharedPreferences("wn_steam_stand_in", 0).edit().putString("account_dir", account.path).commit()
        controller = Robolectric.buildService(SteamService::class.java).create()
    }

    @After
    fun tearDown() {
        // Dismissing leftover dialogs and resetting the chat preferences keeps one test's overlay
        // or settings from affecting the next.
        ShadowDialog.getShownDialogs().forEach { it.dismiss() }
        controller.destroy()
        PrefManager.refreshToken = ""
        PrefManager.setChatHeadsEnabled(false)
        PrefManager.setChatStayRunningOnExit(false)
        PrefManager.chatServiceEnabled = true
    }

    /**
     * Polls every 20 ms and throws on timeout after 10 seconds, so a state that never arrives
     * fails the test instead of hanging it.
     */
    private suspend fun awaitTrue(check: suspend () -> Boolean) = withTimeout(10_000) {
        while (!check()) delay(20)
    }

    private fun signIn() = runBlocking {
        awaitTrue { SteamService.isConnected }
        assertTrue(SteamService.login("gabe", "pw").success)
        // receivedPics on app 10 marks the library sync as finished; tests that look up the game
        // or show its name rely on this wait.
        awaitTrue { SteamService.instance!!.appDao.findApp(10)?.receivedPics == true }
        // Friends are loaded explicitly, so friendsList already holds Alice, Bob and Carol when a
        // test reads it.
        SteamService.instance!!.refreshFriends()
    }

    /**
     * A plain ComponentActivity hosts each composable under test on its own.
     */
    private fun activity() = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()

    // Null while the stand-in rewrites the file from another thread.
    private fun personaStateFile() = File(account, "persona_state").readText().toIntOrNull()

    @Test
    fun friendsDrawerShowsSelfCardSectionsAndStatusPicker() {
        signIn()
        val svc = SteamService.instance!!
        // The local persona's name comes from personaName in account.json.
        assertEquals("Gabe", svc.localPersona.value.name)
        var chosen: EPersonaState? = null
        var chatWith: SteamFriendEntry? = null
        // The drawer receives plain values and callbacks, so the test captures the chosen state
        // and chat partner in local variables instead of going through the service.
        activity().setContent {
            FriendsDrawerContent(
                drawerOpen = true, persona = svc.localPersona.value, friends = svc.friendsList.value,
                installedFriendGameIds = emptySet(), chatServiceEnabled = true,
                onPersonaStateChange = { chosen = it }, onChatFriendSelected = { chatWith = it },
                onFriendDetailsSelected = {}, onFriendChatSelected = {},
            )
        }
        // Alice and Bob both count as online; Alice is listed under In game because she has a game
        // id, which leaves Bob alone under Online.
        compose.onNodeWithText("2 online").assertExists()
        compose.onNodeWithText("In game (1)").assertExists()
        compose.onNodeWithText("Online (1)").assertExists()
        compose.onNodeWithText("Offline (1)").assertExists()
        // Alice's game is named from the library.
        compose.onNodeWithText("Game").assertExists()
        // Tapping the own card opens the status picker, and picking Away is reported through
        // onPersonaStateChange.
        compose.onNodeWithText("Gabe").performClick()
        compose.onNodeWithText("Away").performClick()
        assertEquals(EPersonaState.Away, chosen)
        // Tapping a friend row reports that friend's entry through onChatFriendSelected.
        compose.onNodeWithText("Bob").performClick()
        assertEquals(bob, chatWith?.steamId)
    }

    @Test
    fun personaStateChangeReachesSteamAndTheOwnPersona() = runBlocking {
        signIn()
        val received = mutableListOf<EPersonaState>()
        // Each PersonaStateReceived event appends its state, so the last entry shows what the app
        // was told after the refresh.
        val listener: (com.caltania.cmod.feature.stores.steam.events.Event<*>) -> Any? = { received += (it as SteamEvent.PersonaStateReceived).persona.state }
        PluviaApp.events.on(SteamEvent.PersonaStateReceived::class, listener)
        // setPersonaState writes the chosen code to persona_state, which is read back right after.
        SteamService.setPersonaState(EPersonaState.Away)
        assertEquals(EPersonaState.Away.code(), personaStateFile())
        // Requesting the own persona afterwards must bring Away back both into localPersona and as
        // an event.
        SteamService.requestUserPersona()
        assertEquals(EPersonaState.Away, SteamService.instance!!.localPersona.value.state)
        assertEquals(EPersonaState.Away, received.last())
        // PluviaApp.events is app-wide, so the listener is removed before this test ends.
        PluviaApp.events.off(SteamEvent.PersonaStateReceived::class, listener)
        // With chat off, Steam sees the user offline whatever state was chosen.
        SteamService.setChatServiceEnabled(app, false)
        // The Offline code is polled for because it may be written after setChatServiceEnabled
        // returns.
        awaitTrue { personaStateFile() == EPersonaState.Offline.code() }
    }

    @Test
    fun chatShowsHistorySendsTextAndImagesAndCountsUnread() {
        signIn()
        val svc = SteamService.instance!!
        val bobEntry = svc.friendsList.value.first { it.steamId == bob }
        // The dialog loads Bob's history, which is why "hi there" from the setUp file shows.
        activity().setContent { SteamChatDialog(bobEntry) {} }
        compose.waitForIdle()
        compose.onNodeWithText("hi there").assertExists()
        compose.onNode(hasSetTextAction()).performTextReplacement("hello Bob")
        compose.onNodeWithContentDescription("Send").performClick()
        // Sending appends the text to Bob's chat file; waiting for it there confirms the send
        // before the screen is checked.
        compose.waitUntil(5_000) { File(account, "chat/$bob.jsonl").readText().contains("hello Bob") }
        compose.onNodeWithText("hello Bob").assertExists()

        // An image goes up through the picker's upload step and is linked in the conversation.
        val picked = tmp.newFile("cat.png").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        // The upload step gets its own message list and an uploading flag that starts true, so the
        // test can see what the step leaves behind.
        val messages = mutableStateListOf<SteamChatMessage>()
        val uploading = mutableStateOf(true)
        // The trailing () invokes what SteamChatPickImageUpload returns, inside runBlocking so the
        // upload finishes before the asserts.
        runBlocking { SteamChatPickImageUpload(app, Uri.fromFile(picked), bobEntry, messages, LazyListState(), uploading)() }
        // After the upload, uploading is false and nothing was added to this list; the image
        // itself is stored under chat/images.
        assertFalse(uploading.value)
        assertTrue(messages.isEmpty())
        val images = File(account, "chat/images").listFiles()!!
        // The stored image keeps the three picked bytes, and its file name is written into Bob's
        // log, which is how the conversation links it.
        assertEquals(listOf(3L), images.map { it.length() })
        assertTrue(File(account, "chat/$bob.jsonl").readText().contains(images[0].name))

        // A message from Carol while Bob's chat is open counts as unread until hers opens.
        File(account, "chat/inbox.jsonl").writeText(JSONObject().put("from", carol).put("to", self).put("text", "psst").put("time", 2).toString() + "\n")
        // syncFriendsPresence reads Carol's message from the inbox and counts it as one unread for
        // her.
        runBlocking { svc.syncFriendsPresence() }
        assertEquals(mapOf(carol to 1), svc.unreadCounts.value)
        // Loading Carol's history returns her message and clears her count, leaving the map empty.
        assertEquals(listOf("psst"), runBlocking { svc.loadChatHistory(carol) }.map { it.text })
        assertEquals(emptyMap<Long, Int>(), svc.unreadCounts.value)
    }

    @Test
    fun chatHeadsShowTheBubbleAndOpenThePanelOnAConversation() {
        signIn()
        // The chat-heads preference and the overlay permission are both set before the overlay
        // service is created, and the test then expects a bubble.
        PrefManager.setChatHeadsEnabled(true)
        ShadowSettings.setCanDrawOverlays(true)
        val overlayController = Robolectric.buildService(ChatOverlayService::class.java).create()
        val overlay = overlayController.get()
        assertNotNull(overlay.bubble)
        File(account, "chat/inbox.jsonl").writeText(JSONObject().put("from", carol).put("to", self).put("text", "psst").put("time", 2).toString() + "\n")
        runBlocking { SteamService.instance!!.syncFriendsPresence() }
        // Idling the main looper runs the UI work posted by the sync, after which the head shows
        // Carol.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(carol, overlay.headFriendId.longValue)

        // expand hides the bubble and creates the panel; collapse later drops the panel and shows
        // the bubble again.
        overlay.expand()
        assertNotNull(overlay.panel)
        assertEquals(View.GONE, overlay.bubble!!.visibility)
        // Opening Carol's entry makes her the panel's conversation.
        overlay.openConversation(SteamService.instance!!.friendsList.value.first { it.steamId == carol })
        assertEquals(carol, overlay.conversationId.longValue)
        overlay.collapse()
        assertNull(overlay.panel)
        assertEquals(View.VISIBLE, overlay.bubble!!.visibility)
        overlayController.destroy()
    }

    @Test
    fun chatSettingsMasterSwitchTurnsChatOffAndGreysTheRest() {
        signIn()
        // Without the overlay permission, the chat-heads switch stays off and opens the system
        // grant screen, as checked below.
        ShadowSettings.setCanDrawOverlays(false)
        activity().setContent { ChatSettingsDialog {} }
        compose.waitForIdle()
        // Switches are addressed by position: 0 is the master chat switch, 2 chat heads and 5 stay
        // running on exit, so reordering them in the dialog changes which setting each index hits.
        val toggles = compose.onAllNodes(isToggleable())
        // Chat heads need stay-running; without the overlay permission they stay off and the grant screen opens.
        toggles[5].performClick()
        assertTrue(PrefManager.chatStayRunningOnExit)
        toggles[2].performClick()
        assertFalse(PrefManager.chatHeadsEnabled)
        assertEquals(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app).nextStartedActivity.action)
        // Turning the master switch off disables the other switches, shown through switch 1, and
        // moves the persona to Offline.
        toggles[0].performClick()
        assertFalse(PrefManager.chatServiceEnabled)
        toggles[1].assertIsNotEnabled()
        runBlocking { awaitTrue { personaStateFile() == EPersonaState.Offline.code() } }
    }

    /** Binary KeyValues of nested maps, strings and ints, as Steam's stats schemas are written. */
    private fun kv(map: Map<String, Any>, out: ByteArrayOutputStream = ByteArrayOutputStream()): ByteArrayOutputStream {
        // Each entry is a type byte (0 map, 1 string, 2 int), the key plus a zero byte, then the
        // value: a nested map closed by byte 8, a zero-terminated string or a little-endian 4-byte
        // int; for example "bit" to 1 becomes 02 'b' 'i' 't' 00 01 00 00 00.
        for ((k, v) in map) {
            when (v) {
                is Map<*, *> -> { out.write(0); out.write(k.toByteArray() + 0.toByte()); @Suppress("UNCHECKED_CAST") kv(v as Map<String, Any>, out); out.write(8) }
                is String -> { out.write(1); out.write(k.toByteArray() + 0.toByte()); out.write(v.toByteArray() + 0.toByte()) }
                is Int -> { out.write(2); out.write(k.toByteArray() + 0.toByte()); out.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(v).array()) }
            }
        }
        // The same stream is passed down through nested maps, so the caller gets the whole tree in
        // one buffer; the outermost closing 8 is left to the caller.
        return out
    }

    /**
     * Builds one achievement: its id, its bit in the stat, an English title and description, and
     * hidden as the string "0" or "1".
     */
    private fun achievement(name: String, bit: Int, title: String, hidden: String) = mapOf(
        "name" to name, "bit" to bit,
        "display" to mapOf("name" to mapOf("english" to title), "desc" to mapOf("english" to "$title desc"), "hidden" to hidden),
    )

    @Test
    fun achievementsScreenListsTheGamesAchievementsWithTheUnlockedOnes() {
        // The schema for app 10 has stat 1 with Winner at bit 0 and hidden Secret at bit 1, and
        // apply adds the closing 8 the top level needs.
        val schema = kv(mapOf("10" to mapOf("stats" to mapOf("1" to mapOf("type" to "4", "bits" to mapOf(
            "0" to achievement("ACH_WIN", 0, "Winner", "0"),
            "1" to achievement("ACH_SECRET", 1, "Secret", "1"),
        )))))).apply { write(8) }.toByteArray()
        File(account, "stats").mkdirs()
        File(account, "stats/10.schema").writeBytes(schema)
        // The user's stat 1 is 1, which sets only bit 0, so Winner is unlocked and Secret is not:
        // 1 of 2.
        File(account, "stats/10_$self.json").writeText("""{"crc":0,"1":1}""")
        signIn()
        activity().setContent { SteamAchievementsScreen(10, "Game") {} }
        // Waiting for the summary line covers the asynchronous load before the rows are checked.
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("1 / 2 unlocked")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Winner").assertExists()
        // The locked hidden achievement shows a placeholder, and its real title never appears.
        compose.onNodeWithText("Hidden achievement").assertExists()
        compose.onNodeWithText("Secret").assertDoesNotExist()
    }

    @Test
    fun workshopListInstallsAndUninstallsAnItem() {
        signIn()
        // Content file 777 is served from depots/workshop/777, and its one file must reach the
        // installed item's content folder.
        File(account, "depots/workshop/777/maps").mkdirs()
        File(account, "depots/workshop/777/maps/arena.map").writeText("arena")
        val preview = tmp.newFile("preview.jpg").apply { writeText("jpg") }
        File(account, "workshop").mkdirs()
        // Item 555 has content 777 and a preview given as a file URI; item 556 has content id 0
        // and serves the search filter check.
        File(account, "workshop/10.json").writeText(
            JSONArray()
                .put(JSONObject().put("publishedfileid", 555).put("hcontent_file", 777).put("title", "Arena").put("file_size", 5).put("preview_url", preview.toURI().toString()))
                .put(JSONObject().put("publishedfileid", 556).put("hcontent_file", 0).put("title", "Empty"))
                .toString(),
        )
        val game = runBlocking { SteamService.instance!!.appDao.findApp(10)!! }
        // A Default container exists and the dialog is hosted in a UnifiedActivity that is also
        // passed to it.
        ContainerManager(app).createContainer("Default")
        val hub = Robolectric.buildActivity(UnifiedActivity::class.java).setup().get()
        hub.setContent { WorkshopDialog(game, hub) {} }
        compose.waitForIdle()
        compose.onNodeWithText("Empty").assertExists()
        // Filtering by "are" keeps Arena and hides Empty, leaving one Install button to click.
        compose.onNode(hasSetTextAction()).performTextReplacement("are")
        compose.onNodeWithText("Empty").assertDoesNotExist()
        compose.onNodeWithText("Install").performClick()
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("Uninstall")).fetchSemanticsNodes().isNotEmpty() }
        // Installing copies the content, writes a meta file with the title and fetches the preview
        // into the paths WorkshopModsGenerator gives for app 10, item 555.
        assertEquals("arena", File(WorkshopModsGenerator.contentDir(app, 10, 555L), "maps/arena.map").readText())
        assertEquals("Arena", JSONObject(WorkshopModsGenerator.metaFile(app, 10, 555L).readText()).getString("title"))
        assertEquals("jpg", WorkshopModsGenerator.previewFile(app, 10, 555L).readText())

        compose.onNodeWithText("Uninstall").performClick()
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("Install")).fetchSemanticsNodes().isNotEmpty() }
        // Uninstalling removes both the content folder and the meta file.
        assertFalse(WorkshopModsGenerator.contentDir(app, 10, 555L).exists())
        assertFalse(WorkshopModsGenerator.metaFile(app, 10, 555L).exists())
        // A content manifest Steam does not have installs nothing and leaves no folder behind.
        assertFalse(runBlocking { SteamService.installWorkshopItem(10, 557L, 888L, "Gone", 0L, 0L, "") })
        assertFalse(WorkshopModsGenerator.contentDir(app, 10, 557L).exists())
    }
}
