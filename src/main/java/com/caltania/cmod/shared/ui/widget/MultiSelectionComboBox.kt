package com.caltania.cmod.shared.ui.widget

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/**
 * The combo box of an environment-variable row (env_vars_list_item), where several values of one
 * variable can be picked; it shows them as text.
 */
class MultiSelectionComboBox @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.textViewStyle,
) : AppCompatTextView(context, attrs, defStyleAttr)
