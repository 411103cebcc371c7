/*
 * Shows a Steam sign-in card and passes the entered name and password to SteamService.login,
 * closing the activity once login succeeds. onCreate starts the service if no instance exists and
 * then sets the Compose content. The button's coroutine polls for the instance before calling
 * login, because starting the service does not make the instance available at once. Remembered
 * Compose state (name, password, failed, busy) drives the fields, the error text and whether the
 * button is enabled.
 */
package com.caltania.cmod.feature.stores.steam

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caltania.cmod.R
import com.caltania.cmod.feature.stores.steam.service.SteamService
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Colors marked internal are shared with other screens in the module, such as the achievements
 * close icon tinted with TextSecondary; IconBoxBg stays private to this file.
 */
internal val BgDark = Color(0xFF18181D)
internal val CardDark = Color(0xFF1C1C2A)
internal val CardBorder = Color(0xFF2A2A3A)
private val IconBoxBg = Color(0xFF242434)
internal val Accent = Color(0xFF1A9FFF)
internal val TextPrimary = Color(0xFFF0F4FF)
internal val TextSecondary = Color(0xFF7A8FA8)
internal val DangerRed = Color(0xFFFF7A88)

/**
 * The Steam sign-in screen: name and password, signed in through [SteamService.login] (a plain
 * stand-in of Steam's sign-in). It starts the Steam service when it is not running and closes once
 * the account is logged on.
 */
class SteamLoginActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The null check keeps a recreated activity from starting the service again while an
        // instance already exists.
        if (SteamService.instance == null) SteamService.start(this)
        // Passing finish as onSignedIn means a successful login ends this activity and returns to
        // whatever launched it.
        setContent { SteamLoginScreen(onSignedIn = ::finish) }
    }
}

@Composable
private fun SteamLoginScreen(onSignedIn: () -> Unit) {
    // remember keeps these values across recompositions but not across activity recreation, so a
    // rotation clears the typed name and password.
    var name by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var failed by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Both text fields share these colors: Accent marks the focused field and CardBorder the idle
    // outline.
    val colors = OutlinedTextFieldDefaults.colors(
        focusedTextColor = TextPrimary, unfocusedTextColor = TextPrimary,
        focusedBorderColor = Accent, unfocusedBorderColor = CardBorder,
        focusedLabelColor = Accent, unfocusedLabelColor = TextSecondary,
    )
    Box(Modifier.fillMaxSize().background(BgDark), contentAlignment = Alignment.Center) {
        Column(
            Modifier.width(360.dp).background(CardDark, RoundedCornerShape(12.dp))
                .border(1.dp, CardBorder, RoundedCornerShape(12.dp)).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // An empty square drawn only with the IconBoxBg background; nothing is placed inside
            // it.
            Box(Modifier.size(40.dp).background(IconBoxBg, RoundedCornerShape(8.dp)))
            Text(stringResource(R.string.steam_login_sign_in_to_your_account), color = TextPrimary, fontSize = 20.sp)
            OutlinedTextField(name, { name = it }, label = { Text(stringResource(R.string.steam_login_username)) }, singleLine = true, colors = colors)
            OutlinedTextField(
                password, { password = it }, label = { Text(stringResource(R.string.steam_login_password)) }, singleLine = true,
                visualTransformation = PasswordVisualTransformation(), colors = colors,
            )
            // failed changes only when an attempt finishes, so the error stays visible while the
            // user edits the fields, until the next attempt.
            if (failed) Text(stringResource(R.string.steam_login_invalid_username_or_password), color = DangerRed)
            // Enabled only when not busy, the name has non-blank text and the password is
            // non-empty; a name of only spaces keeps it disabled, while a password of spaces is
            // accepted.
            Button(
                onClick = {
                    busy = true
                    scope.launch {
                        // The service starts asynchronously; sign-in waits for it.
                        withTimeoutOrNull(10_000) { while (SteamService.instance == null) delay(50) }
                        // If the 10-second wait runs out, withTimeoutOrNull returns null and login
                        // is still called; the name is trimmed but the password is passed exactly
                        // as typed.
                        val ok = SteamService.login(name.trim(), password).success
                        // busy is cleared before the result is applied, which re-enables the
                        // button; a failed login sets failed to true and leaves both fields as
                        // typed for a retry.
                        busy = false
                        failed = !ok
                        if (ok) onSignedIn()
                    }
                },
                enabled = !busy && name.isNotBlank() && password.isNotEmpty(),
                colors = ButtonDefaults.buttonColors(containerColor = Accent),
            ) { Text(stringResource(R.string.common_ui_sign_in)) }
        }
    }
}
