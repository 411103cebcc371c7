package com.caltania.cmod.shared.ui.dialog

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import androidx.appcompat.app.AppCompatDialog
import com.caltania.cmod.databinding.ContentDialogBinding

/**
 * A dialog built from the content_dialog layout: title bar, message, and Cancel and OK in the
 * bottom bar. OK closes it and runs the confirm callback; Cancel and Back only close it.
 */
class ContentDialog(context: Context) : AppCompatDialog(context) {
    val binding: ContentDialogBinding = ContentDialogBinding.inflate(LayoutInflater.from(context))
    private var onConfirm: Runnable? = null

    init {
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(binding.root)
        binding.BTCancel.setOnClickListener { cancel() }
        binding.BTConfirm.setOnClickListener {
            dismiss()
            onConfirm?.run()
        }
    }

    companion object {
        /** Shows [message] with only an OK button, which runs [callback] if one is given. */
        @JvmStatic
        fun alert(context: Context, message: String, callback: Runnable?): ContentDialog =
            ContentDialog(context).apply {
                binding.LLTitleBar.visibility = View.GONE
                binding.BTCancel.visibility = View.GONE
                binding.TVMessage.text = message
                binding.TVMessage.visibility = View.VISIBLE
                onConfirm = callback
                show()
            }
    }
}
