// Stand-in for GOG's OAuth sign-in page, which needs GOG's web login. The user (or a link) hands
// it the code of the page's redirect (`...on_login_success?code=...`, or the code alone); it
// trades the code for the account's tokens through GOGAuthManager and starts the GOG service.
package com.caltania.cmod.feature.stores.gog.ui.auth

import android.app.Activity
import android.net.Uri
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import com.caltania.cmod.feature.stores.gog.service.GOGAuthManager
import com.caltania.cmod.feature.stores.gog.service.GOGConstants
import com.caltania.cmod.feature.stores.gog.service.GOGService
import kotlinx.coroutines.launch

class GOGOAuthActivity : ComponentActivity() {
    private lateinit var status: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val input = EditText(this).apply { hint = GOGConstants.GOG_AUTH_LOGIN_URL }
        status = TextView(this)
        val signIn = Button(this).apply {
            text = "Sign in"
            setOnClickListener { signIn(input.text.toString()) }
        }
        setContentView(
            LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                addView(input)
                addView(signIn)
                addView(status)
            },
        )
        intent?.data?.let { signIn(it.toString()) }
    }

    /** Takes the redirect URL or the bare code. */
    private fun signIn(redirectOrCode: String) {
        val code = Uri.parse(redirectOrCode.trim()).getQueryParameter("code") ?: redirectOrCode.trim()
        if (code.isEmpty()) return
        lifecycleScope.launch {
            GOGAuthManager.authenticateWithCode(this@GOGOAuthActivity, code)
                .onSuccess {
                    GOGService.start(this@GOGOAuthActivity)
                    setResult(Activity.RESULT_OK)
                    finish()
                }
                .onFailure { status.text = it.message }
        }
    }
}
