package com.caltania.cmod.feature.stores.steam.events

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.reflect.KClass

/**
 * In-process event bus. Listeners are registered per event class and are called on the emitting
 * thread, in registration order.
 */
class EventDispatcher {
    /** A listener for callers that take any event as a plain object. */
    interface JavaEventListener {
        fun onEvent(event: Any)
    }

    private val listeners = ConcurrentHashMap<KClass<*>, CopyOnWriteArrayList<(Event<*>) -> Any?>>()
    private val javaListeners = ConcurrentHashMap<KClass<*>, CopyOnWriteArrayList<JavaEventListener>>()

    fun on(type: KClass<out Event<*>>, listener: (Event<*>) -> Any?) {
        listeners.getOrPut(type) { CopyOnWriteArrayList() }.addIfAbsent(listener)
    }

    fun off(type: KClass<out Event<*>>, listener: (Event<*>) -> Any?) {
        listeners[type]?.remove(listener)
    }

    fun onJava(type: KClass<*>, listener: JavaEventListener) {
        javaListeners.getOrPut(type) { CopyOnWriteArrayList() }.addIfAbsent(listener)
    }

    fun offJava(type: KClass<*>, listener: JavaEventListener) {
        javaListeners[type]?.remove(listener)
    }

    /**
     * Delivers [event] to the listeners of its class and returns what they returned.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> emit(event: Event<T>): List<T> {
        javaListeners[event::class]?.forEach { it.onEvent(event) }
        return listeners[event::class]?.map { it(event) as T }.orEmpty()
    }
}
