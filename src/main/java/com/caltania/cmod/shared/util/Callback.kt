package com.caltania.cmod.shared.util

/**
 * A one-method result hook; the value may be null, as when a container could not be created.
 */
fun interface Callback<T> {
    fun call(value: T?)
}
