/*
 * Adapts a lambda to Runnable, so run just invokes it.
 */
package com.caltania.cmod.feature.settings

internal class MainThreadRunnable(private val block: () -> Unit) : Runnable {
    override fun run() {
        block()
    }
}
