/*
 * Names the three game stores the app handles.
 */
package com.caltania.cmod.feature.stores.common

enum class Store {
    STEAM,
    GOG,
    EPIC,
}
