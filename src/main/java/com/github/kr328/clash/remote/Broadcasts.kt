/*
 * Keeps whether the engine is running and passes each service event to the registered observers,
 * in the order they registered, on the caller's thread.
 */
package com.github.kr328.clash.remote

import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

/** The VPN service's state and its events, for whoever observes them. */
class Broadcasts {
    interface Observer {
        fun onServiceRecreated()
        fun onStarted()
        fun onStopped(cause: String?)
        fun onProfileChanged()
        fun onProfileUpdateCompleted(uuid: UUID?)
        fun onProfileUpdateFailed(uuid: UUID?, reason: String?)
        fun onProfileLoaded()
    }

    /**
     * Volatile so a read from any thread sees the latest started or stopped call; only those two
     * methods change it.
     */
    @Volatile
    var clashRunning = false
        private set

    /**
     * Copy-on-write lets an observer register or leave while an event is being delivered.
     */
    private val observers = CopyOnWriteArrayList<Observer>()

    fun addObserver(observer: Observer) {
        observers.add(observer)
    }

    fun removeObserver(observer: Observer) {
        observers.remove(observer)
    }

    fun started() {
        clashRunning = true
        observers.forEach { it.onStarted() }
    }

    fun stopped(cause: String?) {
        clashRunning = false
        observers.forEach { it.onStopped(cause) }
    }

    fun profileLoaded() {
        observers.forEach { it.onProfileLoaded() }
    }
}
