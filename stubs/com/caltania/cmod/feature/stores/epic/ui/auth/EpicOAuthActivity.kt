package com.caltania.cmod.feature.stores.epic.ui.auth

import android.app.Activity
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import com.caltania.cmod.feature.stores.epic.service.EpicAuthManager
import com.caltania.cmod.feature.stores.epic.service.EpicService
import kotlinx.coroutines.launch

/**
 * Stand-in for the Epic sign-in page. Epic's web login cannot be shown here, so this plain page
 * takes an authorization code (typed, or the [EXTRA_CODE] extra), exchanges it for tokens through
 * EpicAuthManager and returns RESULT_OK once signed in.
 */
class EpicOAuthActivity : ComponentActivity() {
    private lateinit var status: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val code = EditText(this).apply { hint = "Authorization code" }
        status = TextView(this)
        val signIn = Button(this).apply {
            text = "Sign in"
            setOnClickListener { signIn(code.text.toString().trim()) }
        }
        setContentView(
            LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                addView(code)
                addView(signIn)
                addView(status)
            },
        )
        intent.getStringExtra(EXTRA_CODE)?.let { signIn(it) }
    }

    private fun signIn(code: String) {
        if (code.isEmpty()) return
        lifecycleScope.launch {
            EpicAuthManager.authenticateWithCode(this@EpicOAuthActivity, code)
                .onSuccess {
                    EpicService.start(this@EpicOAuthActivity)
                    setResult(Activity.RESULT_OK)
                    finish()
                }
                .onFailure { status.text = it.message.orEmpty() }
        }
    }

    companion object {
        const val EXTRA_CODE = "code"
    }
}
