/*
 * Runs the hub's friends drawer over a SteamService whose account is read from files in a
 * temporary folder whose path is set in a shared preference. setUp writes the account, a license
 * for app 10, that app's data, two friends and one chat line. It then starts the service, waits
 * for the connection, signs in, waits until app 10's data is received and refreshes the friends.
 * Tests open the drawer by emitting on openFriendsSignal and check compose text, toasts, started
 * activities and the local persona. tearDown destroys the activity before the service.
 */
package com.caltania.cmod.app.shell

import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.caltania.cmod.app.PluviaApp
import com.caltania.cmod.app.db.TestDatabase
import com.caltania.cmod.feature.stores.steam.enums.EPersonaState
import com.caltania.cmod.feature.stores.steam.service.SteamService
import com.caltania.cmod.feature.stores.steam.utils.PrefManager
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The hub's friends drawer, on a signed-in Steam account with Alice in game 10 and a chat with Bob. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land")
class UnifiedActivityFriendsTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val tmp = TemporaryFolder()

    private val app = ApplicationProvider.getApplicationContext<PluviaApp>()
    private lateinit var service: ServiceController<SteamService>
    /**
     * Set by each test that builds a hub, so tearDown can destroy it.
     */
    private var activity: ActivityController<UnifiedActivity>? = null
    /**
     * Steam id of the second friend, also the name of its chat file and the sender of the stored
     * message.
     */
    private val bob = 76561197960000002L

    @Before fun setUp() {
        TestDatabase.reset()
        // The system image is in place, as the setup wizard's install leaves it: the hub opens no wizard.
        com.caltania.cmod.runtime.system.ImageFs.find(app).rootDir.mkdirs()
        // Cleared here and at tearDown, so the login goes by account name and password.
        PrefManager.refreshToken = ""
        PrefManager.chatServiceEnabled = true
        val account = tmp.newFolder("account")
        File(account, "account.json").writeText(
            JSONObject().put("accountName", "gabe").put("password", "pw").put("steamId64", 76561197960287930L).put("personaName", "Gabe").toString(),
        )
        // One license, for package 100, grants app 10, the game the first friend is playing.
        File(account, "licenses.json").writeText("""[{"packageid":100,"access_token":0,"appids":[10]}]""")
        File(account, "apps").mkdirs()
        File(account, "apps/10.json").writeText("""{"appid":10,"name":"Game","type":"game","installdir":"Game","depots":{}}""")
        File(account, "friends.json").writeText(
            JSONArray()
                .put(JSONObject().put("steamId", 76561197960000001L).put("personaName", "Alice").put("personaState", 1).put("gameAppId", 10))
                .put(JSONObject().put("steamId", bob).put("personaName", "Bob").put("personaState", 1))
                .toString(),
        )
        File(account, "chat").mkdirs()
        // One JSON line per message, in a file named after the friend's id, sent from that friend
        // to the account's own id.
        File(account, "chat/$bob.jsonl").writeText(JSONObject().put("from", bob).put("to", 76561197960287930L).put("text", "hi there").put("time", 1).toString() + "\n")
        // Points the service at the account folder before it is created.
        app.getSharedPreferences("wn_steam_stand_in", 0).edit().putString("account_dir", account.path).commit()
        service = Robolectric.buildService(SteamService::class.java).create()
        runBlocking {
            withTimeout(10_000) { while (!SteamService.isConnected) delay(20) }
            assertTrue(SteamService.login("gabe", "pw").success)
            // Waits until app 10's data has been received, so the app is known by the name "Game"
            // that the Play toast shows.
            withTimeout(10_000) { while (SteamService.instance!!.appDao.findApp(10)?.receivedPics != true) delay(20) }
            // Friends are refreshed after the sign-in so the drawer lists both of them at once.
            SteamService.instance!!.refreshFriends()
        }
    }

    @After fun tearDown() {
        ShadowDialog.getShownDialogs().forEach { it.dismiss() }
        // The hub is destroyed and the looper idled before the service is destroyed.
        activity?.pause()?.stop()?.destroy()
        shadowOf(Looper.getMainLooper()).idle()
        service.destroy()
        PrefManager.refreshToken = ""
    }

    /**
     * Unlike the other test classes' helpers, this one returns silently at the deadline, so
     * callers assert afterwards.
     */
    private fun idleUntil(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50))
            Thread.sleep(20)
        }
    }

    @Test
    fun friendsDrawerOpensChatAndPlaysAFriendsGame() {
        activity = Robolectric.buildActivity(UnifiedActivity::class.java).setup()
        val hub = activity!!.get()
        compose.waitForIdle()
        // Opens the drawer; tryEmit's result is not checked.
        hub.openFriendsSignal.tryEmit(Unit)
        compose.waitForIdle()
        compose.onNodeWithText("Alice").assertExists()

        // Bob's row opens the chat with him.
        compose.onNodeWithText("Bob").performClick()
        compose.waitForIdle()
        // The chat loads asynchronously, so its message is polled for before the assertion.
        idleUntil { runCatching { compose.onNodeWithText("hi there").assertExists() }.isSuccess }
        compose.onNodeWithText("hi there").assertExists()
        // Dismissing the dialogs closes the chat; the drawer is then opened again.
        ShadowDialog.getShownDialogs().forEach { it.dismiss() }

        // Alice plays game 10, owned but not installed here: Play asks for the install and starts nothing.
        hub.openFriendsSignal.tryEmit(Unit)
        compose.waitForIdle()
        // Only the first friend has a game, so the only Play button is for app 10.
        compose.onNodeWithText("Play").performClick()
        idleUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Game not installed: Game", ShadowToast.getTextOfLatestToast())
        // No activity is started for a game that is not installed.
        assertEquals(null, shadowOf(hub).nextStartedActivity)
    }

    @Test
    fun awayChosenOnTheOwnCardShowsThere() {
        activity = Robolectric.buildActivity(UnifiedActivity::class.java).setup()
        activity!!.get().openFriendsSignal.tryEmit(Unit)
        compose.waitForIdle()
        // Clicking the account's own name on its card opens the state picker.
        compose.onNodeWithText("Gabe").performClick()
        compose.waitForIdle()
        compose.onNodeWithText("Away").performClick()
        // The picker closes and the card reads the state Steam now holds.
        idleUntil {
            // The picker has closed once "Invisible" is gone, and then "Away" is left only on the
            // card.
            compose.onAllNodesWithText("Invisible").fetchSemanticsNodes().isEmpty() &&
                compose.onAllNodesWithText("Away").fetchSemanticsNodes().size == 1
        }
        compose.onNodeWithText("Away").assertExists()
        // The chosen state has reached the service's local persona.
        assertEquals(EPersonaState.Away, SteamService.instance!!.localPersona.value.state)
    }
}
