/*
 * Key function that gives every item a null key.
 */
package com.caltania.cmod.shared.android

object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
