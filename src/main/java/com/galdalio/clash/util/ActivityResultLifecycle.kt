/*
 * Gives one activity-result registration a lifecycle of its own, exposed through opened.
 */
package com.galdalio.clash.util

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry

import java.io.Closeable

/**
 * The lifecycle of one activity-result registration: started once registered, destroyed on close, which
 * ends the registration. Used on the main thread, where the newest one is the one being registered.
 */
class ActivityResultLifecycle : LifecycleOwner, Closeable {
    private val registry = LifecycleRegistry(this)

    init {
        // Each new instance replaces the static one, so ActivityResultRunner must run right after
        // its lifecycle is made.
        opened = this
    }

    override fun getLifecycle(): Lifecycle = registry

    fun start() {
        registry.currentState = Lifecycle.State.STARTED
    }

    override fun close() {
        // opened still points here after close; only a newer instance replaces it.
        registry.currentState = Lifecycle.State.DESTROYED
    }

    companion object {
        var opened: ActivityResultLifecycle? = null
    }
}
