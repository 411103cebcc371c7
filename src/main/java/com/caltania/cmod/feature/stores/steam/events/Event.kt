package com.caltania.cmod.feature.stores.steam.events

/**
 * Anything the app's event bus carries. [T] is what each listener returns for the event; most
 * events expect nothing back ([Unit]).
 */
interface Event<T>
