/*
 * A second stateless singleton callback; invoking it likewise has no effect.
 */
package com.caltania.cmod.shared.android

internal object NoOpClickAlt : () -> Unit {
    override fun invoke() {}
}
