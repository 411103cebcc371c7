/*
 * Stateless singleton callback for clicks that must do nothing.
 */
package com.caltania.cmod.shared.android

internal object NoOpClick : () -> Unit {
    override fun invoke() {}
}
