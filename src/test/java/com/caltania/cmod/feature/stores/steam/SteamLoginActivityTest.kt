/*
 * Drives the Steam sign-in screen end to end under Robolectric. setUp empties the database, clears
 * the refresh token, writes an account folder with the credentials the service accepts, points the
 * service at it, starts SteamService and waits for it to connect. The single test types a wrong
 * password and expects the error text. It then types the right password and expects a login, the
 * activity finishing and stored credentials.
 */
package com.caltania.cmod.feature.stores.steam

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.caltania.cmod.app.PluviaApp
import com.caltania.cmod.app.db.PluviaDatabase
import com.caltania.cmod.feature.stores.steam.service.SteamService
import com.caltania.cmod.feature.stores.steam.utils.PrefManager
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class SteamLoginActivityTest {
    @get:Rule
    val tmp = TemporaryFolder()

    @get:Rule
    val compose = createAndroidComposeRule<SteamLoginActivity>()

    private lateinit var service: ServiceController<SteamService>

    @Before
    fun setUp() {
        // Clearing all tables and the refresh token first keeps a login from an earlier test from
        // signing the new service in by itself.
        runBlocking(Dispatchers.IO) { PluviaDatabase.getInstance().clearAllTables() }
        PrefManager.refreshToken = ""
        val account = tmp.newFolder("account")
        // The service checks logins against this file, so only "gabe" with "pw" succeeds here.
        File(account, "account.json").writeText(
            JSONObject().put("accountName", "gabe").put("password", "pw").put("steamId64", 76561197960287930L).toString(),
        )
        val app = ApplicationProvider.getApplicationContext<PluviaApp>()
        // commit() writes the account_dir preference synchronously, so the folder is set before
        // the service is created on the next line.
        app.getSharedPreferences("wn_steam_stand_in", 0).edit().putString("account_dir", account.path).commit()
        service = Robolectric.buildService(SteamService::class.java).create()
        // Waiting up to five seconds for the connection keeps the first Sign in click from racing
        // the service start.
        compose.waitUntil(5_000) { SteamService.isConnected }
    }

    @After
    fun tearDown() {
        // Destroying the service and clearing the token again keeps this login from carrying into
        // the next test.
        service.destroy()
        PrefManager.refreshToken = ""
    }

    @Test
    fun wrongPasswordShowsTheErrorAndTheRightOneSignsInAndCloses() {
        compose.onNodeWithText("Username").performTextInput("gabe")
        compose.onNodeWithText("Password").performTextInput("nope")
        compose.onNodeWithText("Sign in").performClick()
        // The error text appears asynchronously, so assertExists is retried inside runCatching
        // until it stops throwing or five seconds pass.
        compose.waitUntil(5_000) { runCatching { compose.onNodeWithText("Invalid username or password").assertExists() }.isSuccess }
        assertFalse(SteamService.isLoggedIn)

        // performTextReplacement swaps the whole field, whereas performTextInput would append to
        // "nope".
        compose.onNodeWithText("Password").performTextReplacement("pw")
        compose.onNodeWithText("Sign in").performClick()
        compose.waitUntil(5_000) { SteamService.isLoggedIn }
        // A successful sign-in closes the screen, which the test detects through isFinishing.
        compose.waitUntil(5_000) { compose.activity.isFinishing }
        assertTrue(SteamService.hasStoredCredentials(compose.activity))
    }
}
