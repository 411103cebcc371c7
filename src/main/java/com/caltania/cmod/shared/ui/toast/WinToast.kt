package com.caltania.cmod.shared.ui.toast

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.annotation.StringRes

/**
 * Short messages at the bottom of the screen. Callable from any thread: a call off the main thread
 * is posted to it, since a toast can only be made on a looper thread.
 */
object WinToast {
    @JvmStatic
    @JvmOverloads
    fun show(context: Context, text: CharSequence, duration: Int = Toast.LENGTH_SHORT) {
        // The application context outlives the caller, so a toast posted from a finishing activity
        // or a service still shows.
        val appContext = context.applicationContext ?: context
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(appContext, text, duration).show()
        } else {
            Handler(Looper.getMainLooper()).post { Toast.makeText(appContext, text, duration).show() }
        }
    }

    @JvmStatic
    @JvmOverloads
    fun show(context: Context, @StringRes resId: Int, duration: Int = Toast.LENGTH_SHORT) {
        show(context, context.getString(resId), duration)
    }
}
