/*
 * Adds dismissPicker to Dialog, which simply calls the dialog's dismiss().
 */
package com.caltania.cmod.shared.android

import android.app.Dialog

internal fun Dialog.dismissPicker() {
    dismiss()
}
