/*
 * Runs the hub's Steam, Epic and GOG tabs and its downloads tab in Robolectric-built
 * UnifiedActivity instances, each opened on a tab through the last_tab preference. start closes
 * any earlier hub first, so after it only one activity is live and the compose rule queries only
 * its nodes. Tests seed the database, sign-in preferences or a running SteamService, then wait
 * with idleUntil until a text appears. tearDown closes the hubs, clears Steam's logged-in flow and
 * disposes the snapshot observer.
 */
package com.caltania.cmod.app.shell

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.snapshots.ObserverHandle
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.caltania.cmod.app.db.PluviaDatabase
import com.caltania.cmod.app.db.TestDatabase
import com.caltania.cmod.app.service.download.DownloadCoordinator
import com.caltania.cmod.feature.stores.epic.data.EpicGame
import com.caltania.cmod.feature.stores.epic.ui.auth.EpicOAuthActivity
import com.caltania.cmod.feature.stores.gog.data.GOGGame
import com.caltania.cmod.feature.stores.gog.service.GOGConstants
import com.caltania.cmod.feature.stores.gog.ui.auth.GOGOAuthActivity
import com.caltania.cmod.feature.stores.steam.SteamLoginActivity
import com.caltania.cmod.feature.stores.steam.data.SteamApp
import com.caltania.cmod.feature.stores.steam.service.SteamService
import com.caltania.cmod.feature.stores.steam.utils.PrefManager
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** The hub's store tabs and downloads tab, through the launcher activity. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land")
class StoreTabsTest {
    @get:Rule val compose = createEmptyComposeRule()

    private val context: Context get() = ApplicationProvider.getApplicationContext()
    /**
     * Every hub opened by start, so close can destroy them all.
     */
    private val controllers = mutableListOf<ActivityController<UnifiedActivity>>()
    private var snapshotWrites: ObserverHandle? = null

    @Before fun setUp() {
        val main = Handler(Looper.getMainLooper())
        // Posts apply notifications of global snapshot writes to this test's main looper, so
        // compose sees changes made off the main thread.
        snapshotWrites = Snapshot.registerGlobalWriteObserver { main.post { Snapshot.sendApplyNotifications() } }
        TestDatabase.reset()
    }

    @After fun tearDown() {
        close()
        // Steam's logged-in flow is static state, so it is reset for the next test.
        SteamService._isLoggedInFlow.value = false
        snapshotWrites?.dispose()
    }

    private fun close() {
        ShadowDialog.getShownDialogs().forEach { it.dismiss() }
        // Each hub is paused, stopped and destroyed in order, and then the list is emptied so no
        // hub is destroyed twice.
        controllers.forEach { it.pause().stop().destroy() }
        controllers.clear()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The hub (the one open closed first), opened on the tab [tab] it remembers as the last visited. */
    private fun start(tab: String): UnifiedActivity {
        close()
        // commit writes the preference synchronously, before the activity reads it.
        context.getSharedPreferences("unified_hub", Context.MODE_PRIVATE).edit().putString("last_tab", tab).commit()
        return Robolectric.buildActivity(UnifiedActivity::class.java).setup().also { controllers += it }.get().also { compose.waitForIdle() }
    }

    private fun idleUntil(text: String) {
        // Ten seconds of wall-clock time.
        val deadline = System.currentTimeMillis() + 10_000
        while (compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() && System.currentTimeMillis() < deadline) {
            // Advances the looper clock 50 ms and lets compose settle before the text is looked
            // for again.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50))
            compose.waitForIdle()
        }
        // Fails the test if the text is still missing at the deadline.
        compose.onNodeWithText(text).assertExists()
    }

    @Test
    fun aSignedOutStoreTabOpensItsSignInPage() {
        for ((tab, page) in listOf("steam" to SteamLoginActivity::class, "epic" to EpicOAuthActivity::class, "gog" to GOGOAuthActivity::class)) {
            val activity = start(tab)
            compose.onNodeWithText("Sign in").performClick()
            // Sign in starts the store's own sign-in activity.
            assertEquals(page.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        }
    }

    @Test
    fun eachStoreTabListsItsGames() {
        val db = PluviaDatabase.getInstance(context)
        runBlocking {
            db.steamAppDao().insertAll(listOf(SteamApp(id = 70, name = "Valley")))
            db.epicGameDao().insert(EpicGame(id = 5, title = "Lake"))
            db.epicGameDao().insert(EpicGame(id = 6, title = "Lake Extras", isDLC = true))
            db.gogGameDao().insert(GOGGame(id = "7", title = "Hill"))
        }
        SteamService._isLoggedInFlow.value = true
        // A stored refresh token makes the Epic and GOG tabs list games instead of offering a
        // sign-in.
        context.getSharedPreferences("epic_auth", Context.MODE_PRIVATE).edit().putString("refresh_token", "t").commit()
        context.getSharedPreferences(GOGConstants.PREFS_NAME, Context.MODE_PRIVATE).edit().putString("refresh_token", "t").commit()
        // A new hub is opened for each store, and the test waits for that store's game title.
        for ((tab, game) in listOf("steam" to "Valley", "gog" to "Hill", "epic" to "Lake")) {
            start(tab)
            idleUntil(game)
        }
        // An Epic DLC is offered in its game's manager dialog, not listed as a game of the tab.
        assertEquals(0, compose.onAllNodesWithText("Lake Extras").fetchSemanticsNodes().size)
    }

    @Test
    fun aSteamSignInFillsTheOpenSteamTab() {
        val account = File(context.filesDir, "steam_account").apply { mkdirs() }
        writeSteamAccount(context, account, "Valley")
        // Cleared here and again in finally, so no token carries over between tests.
        PrefManager.refreshToken = ""
        val steam = Robolectric.buildService(SteamService::class.java).create()
        try {
            start("steam")
            idleUntil("Sign in")
            runBlocking {
                // Polls every 20 ms, for up to 10 s, until the service is connected, because login
                // needs a connection.
                withTimeout(10_000) { while (!SteamService.isConnected) delay(20) }
                assertTrue(SteamService.login("gabe", "pw").success)
            }
            // Signing in while the Steam tab is open fills it without reopening the hub.
            idleUntil("Valley")
        } finally {
            close()
            steam.destroy()
            PrefManager.refreshToken = ""
        }
    }

    @Test
    fun theDownloadsTabIsReachedFromTheHub() {
        // The request goes to the LOCAL store, with no service running.
        runBlocking { DownloadCoordinator.requestSlot("LOCAL", "8", "Eight", installDir = context.filesDir.path) }
        start("gog")
        // Opens the Downloads tab from the GOG tab; the queued "Eight" shows there.
        compose.onNodeWithText("Downloads").performClick()
        idleUntil("Eight")
    }
}
