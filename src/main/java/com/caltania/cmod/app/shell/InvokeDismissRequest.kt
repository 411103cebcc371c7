/*
 * Invokes the given dismiss callback on whatever thread calls it.
 */
package com.caltania.cmod.app.shell

internal fun invokeDismissRequest(onDismissRequest: () -> Unit) {
    onDismissRequest()
}
